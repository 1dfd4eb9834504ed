/*
 * Runs an external subset-selection program on one column of the single input table and turns its
 * CSV output into a table with two columns, SubsetIndex and BestRepresentative. configure picks
 * and checks the column (a canvas matrix or fingerprint) and the option combinations, and builds
 * the output spec. execute writes the column to a temp file and builds one command line from the
 * settings. It then runs the process on one thread while a second thread keeps the node view up to
 * date, and reads the output file row by row. The many one-element arrays are shared by reference
 * with the MAEFileUtils helpers and the two threads, so execute, clearProc, reloadProc and the
 * view all see the same streams and text. Settings travel through saveSettingsTo, validateSettings
 * and loadValidatedSettingsFrom; status and view text travel through saveInternals and
 * loadInternals via internalData.xml.
 */
package com.draralin.knime.node.canvasdbcs;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixCell;
import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.BackendConstants;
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
import java.io.OutputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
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
import org.knime.core.node.config.ConfigRO;

/**
 * This is the model implementation of CanvasDBCS.  
 */
public class CanvasDBCSNodeModel extends SchroNodeModel {
    
	//Self Reference
    CanvasDBCSNodeModel thisObj=null;

    static String nodeName="CanvasDBCS";
    
  /**
   * Gives a timestamp for log lines in the form hour:minute:second followed by month.day.year. If
   * the pattern formatter throws, the catch is empty and the locale's short-date, long-time format
   * is used instead, so a string is always returned.
   */
  static String getDateString() {
	  try {
		  SimpleDateFormat sdf =
			  new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
		  return sdf.format(Calendar.getInstance().getTime());
	  } catch (Exception ex) {}
	  return DateFormat.getDateTimeInstance(
			  DateFormat.SHORT, DateFormat.LONG).
			  format(Calendar.getInstance().getTime());
  }

  // Some global variables used by execute
  Process procs[]=new Process[1];

  // Cygwin and windows variables
  boolean useWinRun[]=new boolean[1];
  /**
   * The Windows launch-mode flags are one-element arrays so the anonymous exec thread reads the
   * same values. The constructor sets useWinSh and useWinNothing to false, and useWinRun keeps
   * Java's default of false, so the exec thread takes the final branch: it converts file names and
   * wraps the command with run.bat.
   */
  boolean useWinSh[]=new boolean[1];
  boolean useWinNothing[]=new boolean[1];

  /**
   * Set to true in the constructor and passed to the view helpers, which use it when deciding how
   * to read the process output.
   */
  boolean executableHasViewThatReadsFromStream[]=
    new boolean[1];
  /**
   * Stream selectors for the single view. execute sets viewIsStream[0] to true and viewStream[0]
   * to 2 before launching, and the helpers read these values to decide where the view text comes
   * from.
   */
  int viewStreamFromExec[]=
    new int[1];
  /**
   * The add-to-view arrays have length zero, so every loop over them does nothing and the helpers
   * get no extra view sources.
   */
  int addToViewStreamFromExec[]=
    new int[0];
  int viewStream[]=
    new int[1];
  int addToViewStream[]=
    new int[0];
  int addToViewStreamViewNumber[]=
    new int[0];
  boolean viewIsStream[]=
    new boolean[1];
  boolean addToViewIsStream[]=
    new boolean[0];
  File viewFiles[]=
    new File[1];
  File addToViewFiles[]=
    new File[0];
	

  /** Clears the view streams and text of the given process.*/
  public void clearProc(int procNum){
	  // Hands every view-state array to the shared helper, which clears the streams and text for
	  // procNum. The helper reports whether anything changed, and the views are repainted only in
	  // that case.
	  boolean shouldNotify=MAEFileUtils.clearProc(viewFilesIS,
			  										viewFilesIS2,
			  										viewStreamFromExec,
			  										addToViewStreamFromExec,
			  										viewStream,
			  										viewText,
			  										addToViewStream,
			  										addToViewStreamViewNumber,
			  										addToViewFilesIS,
			  										addToViewFilesIS2,
			  										viewTextIsHTML,
			  										execISout,
			  										execISerr,
			  										logger,
			  										procNum);
	  
	  if(shouldNotify){
	    this.notifyViews(this);
	  }
  }

  /**
   * Reopens the view sources for procNum through the shared helper, using the same arrays execute
   * filled plus the file, before-text and after-text arrays and the process array. Unlike
   * clearProc, it does not call notifyViews itself.
   */
  public void reloadProc(int procNum){
	  MAEFileUtils.reloadProc(viewFilesIS,
			  				viewFilesIS2,
			  				viewStreamFromExec,
			  				addToViewStreamFromExec,
			  				viewStream,
			  				addToViewStream,
			  				addToViewFilesIS,
			  				addToViewFilesIS2,
			  				viewTextIsHTML,
			  				viewIsStream,
			  				addToViewIsStream,
			  				beforeViewText,
			  				afterViewText,
			  				viewFiles,
			  				addToViewFiles,
			  				executableHasViewThatReadsFromStream,
			  				execISout,
			  				execISerr,
			  				procs,
			  				procNum);
  }


	
  /**
   * Constructor for the node model with one input and one output port.
   */
  protected CanvasDBCSNodeModel() {
    // Declares exactly one input port and one output port. Every index 0 into inData and every
    // output array of length 1 relies on this.
    super(1, 1);

    useWinSh[0]=false;
    useWinNothing[0]=false;
	
    // The constructor fills the per-view arrays before any view or save call can read them.
    executableHasViewThatReadsFromStream[0]=true;
    
    // Each view array is sized for one view. The loop below fills them with empty strings and
    // false, so a freshly created node never hands null text to the views or to saveInternals.
    viewShouldLogOnError=new boolean[1];
    viewTextIsHTML=new boolean[1];
    // Text shown in the node view
    viewText=new String[1];
    // Text shown before the view text
    beforeViewText=new String[1];
    // Text shown after the view text
    afterViewText=new String[1];	
    m_endOfExecutionTime=0;
    for (int i=0;i<1;i++) {
      beforeViewText[i]= "";
      viewText[i]= "";
      afterViewText[i]= "";
      viewShouldLogOnError[i]= false;
      viewTextIsHTML[i]= false;
    }

    viewFiles=new File[1];
    addToViewFiles=new File[0];

    // Input streams generated by the execute method, used by the
    //   clear and reload methods and the views
    viewFilesIS=new InputStream[1];
    viewFilesIS2=new InputStream[1];
    addToViewFilesIS=new InputStream[0];
    addToViewFilesIS2=new InputStream[0];
    execISout=new InputStream[1];
    execISerr=new InputStream[1];

    // m_thread[0] holds the view-updater thread and m_procArr[0] the finished process; null means
    // neither is active. execute sets both while running and resets them to null after joining.
    m_thread=new Thread[1];
    m_thread[0]=null;
    m_procArr=new Process[1];
    m_procArr[0]=null;
    
    //Self reference
    thisObj=this;
    
  }

  /**
   * Path prefix of the backend program. Each command line begins with it, followed by the input
   * flag and file names.
   */
  static final String BACKEND=MAEFileUtils.DRARALIN_UTILITIES+"canvasDBCS";

    /**
     * Static, so every instance of this node model logs through the same logger.
     */
    public static NodeLogger logger= NodeLogger.getLogger(CanvasDBCSNodeModel.class );
    
    // Used to see whether the view should log a message to the KNIME
    //  logger if we encounter an error.
    public boolean viewShouldLogOnError[];
    /**
     * All four view arrays are indexed by view number; only index 0 exists. viewTextIsHTML tells
     * the view whether to render the text as HTML.
     */
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    public String viewText[];
    public String afterViewText[];
  // m_endOfExecutionTime holds the time (in milliseconds) from 0:00 hours, January
  // 1, 1970 when the node finished executing.  Zero if the node has not run
  // yet.
  public long m_endOfExecutionTime;

  /**
   * The view input streams are filled by the helpers during execute and closed in
   * releaseTempResources on the cancel, error and finish paths.
   */
  public InputStream viewFilesIS[];
  public InputStream viewFilesIS2[];
  public InputStream addToViewFilesIS[];
  public InputStream addToViewFilesIS2[];
  public InputStream execISout[];
  public InputStream execISerr[];

  Thread m_thread[];
  /**
   * Public, so the helper called with thisObj can reach the finished process.
   */
  public Process m_procArr[];
  
  //Node Specific Parameter, need to assign default values if necessary
  static String CFG_COLUMN_NAME = "column_name";
  /**
   * An empty name lets configure choose the first canvas-matrix or fingerprint column of the
   * input.
   */
  String m_columnName   ="";
  
  /**
   * Set by execute to the bare name of the temp input file. A bare name is enough because the
   * process runs with the temp directory as its working directory.
   */
  String m_fn_columnName="";

  static String CFG_INPUT_IS_MATRIX = "input_is_matrix";
  /**
   * Recomputed from the chosen column's type in both configure and execute, and saved with the
   * settings.
   */
  boolean m_inputIsMatrix =false;
  
  static String CFG_INPUT_IS_FINGERPRINT = "input_is_fp";
  boolean m_inputIsFingerPrint =false;
  
  static String CFG_NUMBER_OF_SUBSETS = "number_of_subsets";
  /**
   * Kept as text. A blank value leaves -n off the command line; any other value must parse as a
   * positive integer or execute throws InvalidSettingsException. For example "5" gives " -n 5 ",
   * while "0" or "abc" are rejected. configure demands a non-blank value for maxsum and maxmin.
   */
  public String m_numberOfSubsets   ="1";
  
  static String CFG_THRESHOLD_DISTANCE = "threshold_distance";
  /**
   * Passed through unparsed as the -d argument, and only when the selection method is sphere or
   * dise.
   */
  public String m_distanceThreshold   ="0.5";
  
  
  static String CFG_SELECTION_METHOD = "selection_type";
  /**
   * Always sent as -method. The values checked in configure are sphere, dise, maxsum and maxmin.
   */
  String m_selectionMethod = "sphere";
  
  static String CFG_LINKAGE_TYPE = "linkage_type";
  String m_linkageType = "groupAverage";
  
  static String CFG_METRIC_METHOD = "metric_type";
  /**
   * Sent as -metric only when the input column is a fingerprint.
   */
  String m_metricType = "soergel";
  
  static String CFG_FORCE_BINARY = "force_binary";
  /**
   * Sent as -forceBinary only when it is set and the input is a fingerprint.
   */
  boolean m_forceBinary = false;
  
  
  static String CFG_INIT_METHOD = "init_type";
  /**
   * Sent as -init unless it equals "dise". configure allows representative and dissimilar only
   * together with maxsum or maxmin.
   */
  String m_initType = "random";
  
  static String CFG_RANDOM_SEED = "random_seed";
  /**
   * Sent as -seed only when the init type is "random" and the seed is not blank, so a blank seed
   * leaves the seed choice to the backend.
   */
  public String m_randomSeed  ="";
  
  
 /** {@inheritDoc} */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("canvasDBCS"));
        
        // A single map, handed to writeTypeToFileFromColumn when the input column is written out.
        HashMap[] smilesColToMolCol=new HashMap[1];
        for(int ijk=0; ijk<smilesColToMolCol.length; ijk++){smilesColToMolCol[ijk]=new HashMap();}
        
        String CRNL=MAEFileUtils.newline;
        // Drops job ids left over from an earlier run before this run adds its own.
        allJobIdsToWaitFor.removeAllElements();
      	// Every temp file and reader created below is recorded here, so that releaseTempResources
      	// can close or delete it on whichever path execute leaves by.
      	Vector<File> allTempFiles=new Vector<File>();
      	Vector<Reader> allTempReaders=new Vector<Reader>();
      	
      	
      	
      	//Block for Prep work
      	if(!DraralinUIPlugin.getHasLicense()){
      		// Without a license the node stops before it touches any file.
      		throw new Exception("License is not correctly set");
      	}
      	
      	//Ensure temp dir exist
      	String tmpDirPath=
      	    DraralinUIPlugin.
      	    getDefault().
      	    getPreferenceStore().
      	    getString("temp.dir");
      	// The temp directory holds the input file, the output file and any script file, and it is
      	// also the process's working directory, so it must exist as a directory.
      	File tmpDirFile=new File(tmpDirPath);
      	if(!tmpDirFile.exists() || !tmpDirFile.isDirectory()){
      		throw new Exception("Temporary Directory '"+tmpDirPath+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
      	}
      	//End block for prep work

      	// Clear the view texts
      	for (int i=0;i<1;i++) {
      	  // Clears the view text of the previous run so the view starts empty.
      	  beforeViewText[i]="";
      	  viewText[i]="";
      	  afterViewText[i]="";
      	  viewTextIsHTML[i]=false;
      	}
      	
      	//Get DRARALIN install dir
        String draralinVarTMP=MAEFileUtils.getenv("DRARALIN");
        // If the install environment variable is missing, the node marks its status as error and
        // repaints the views first, so the view shows the failure, then rethrows.
        if(draralinVarTMP==null){
        	Exception e=new FileNotFoundException("DRARALIN variable not set");
        	m_isComplete=false;
        	m_isCanceled=false;
        	m_isRunning=false;
        	m_isError=true;
        	m_status="Error";
        	
        	this.notifyViews(this);
        	
        	throw e;
        }
        
        
      	String draralinVar=draralinVarTMP+MAEFileUtils.separator;

      	//Random number so multiple instances of this node don't have same temp file names
      	String m_tmpOutFile="CanvasDBCS_"+new Random().nextInt()+"_out.csv";
      	// The random int keeps the output names of concurrent instances apart, for example
      	// CanvasDBCS_-1234_out.csv (the int may be negative). The backend writes this bare name
      	// inside its working directory, and the same full path is read back later.
      	allTempFiles.add(new File(tmpDirPath + MAEFileUtils.separator + m_tmpOutFile));
      	
      	// Both type flags are derived again from the actual input spec, because the saved values
      	// may be stale.
      	m_inputIsMatrix=inData[0].getDataTableSpec().
    						getColumnSpec(m_columnName).
    						getType().
    						isCompatible(CanvasMatrixValue.class);
    	 	
      	m_inputIsFingerPrint=inData[0].getDataTableSpec().
		    						getColumnSpec(m_columnName).
		    						getType().
		    						isCompatible(FingerPrintValue.class);
    	
      	// Stays -1 when the subset count is blank. It is only used to check the setting.
      	int numOfSets=-1;
      	
		// Only a non-blank value is checked and passed on with -n.
		boolean m_numberOfSubsetsSET=m_numberOfSubsets.trim().length()>0;
		
		if(m_numberOfSubsetsSET){
			
			try{
				
				// The untrimmed string is parsed, so a value such as " 5" passes the blank test
				// but fails to parse and is reported as invalid.
				numOfSets=Integer.valueOf(m_numberOfSubsets);
				
				if(numOfSets<=0){
					// This exception is caught just below and replaced by an
					// InvalidSettingsException with the same message, so parse errors and
					// non-positive values look the same to the caller.
					throw new Exception("Number of subsets needs to be set properly with an positive integer");
				}//end setting wrong
				
			}catch(Exception ex){
				throw new InvalidSettingsException("Number of subsets needs to be set properly with an positive integer");
			}//end setting wrong
		
		}//end number of subsets set but incorrectly
    	
    	// The threshold applies only to the sphere and dise methods; the other methods get no -d.
    	boolean m_addDistanceThreshold=m_selectionMethod.equals("sphere") || m_selectionMethod.equals("dise");
    	boolean m_forceBinaryDEF=m_forceBinary && m_inputIsFingerPrint;
    	
    	boolean m_randomSeedDEF=(m_initType!=null  && m_initType.equals("random")  && 
    							(m_randomSeed!=null && m_randomSeed.trim().length()>0));
    	
    	// A null init type sends no -init; so does "dise".
    	boolean m_initTypeDEF=(m_initType!=null  && !m_initType.equals("dise"));
    	
    	// Stored so the helpers can report progress; it is set to null again after a successful
    	// finish.
    	m_exec=exec;

		// An array, so the anonymous exec thread can read the finished command through a final
		// reference.
		String cmdlines[]=new String[1];

        // Error tracking arrays populated while reading the output:
        //    hasErrors - true if any line had an error.
        //    hasAllErrors - true if all lines had errors.
        //    hasErrorsForLine - true if the current line had an error.
        boolean hasErrors[]=new boolean[1];
        // hasAllErrors starts true and is cleared by the first output line without errors;
        // hasErrors starts false and is set by the first line with one.
        boolean hasAllErrors[]=new boolean[1];
        boolean hasErrorsForLine[]=new boolean[1];
        for (int i=0;i<1;i++) {
          hasErrors[i]=false;
          hasAllErrors[i]=true;
          hasErrorsForLine[i]=false;
        }

        // Resets the process slot and the view sources, so a view refresh during this run does not
        // reach the previous run's process or files.
        for (int i=0;i<1;i++) {
          procs[i]=null;
        }
        for (int i=0;i<1;i++) {
          viewStreamFromExec[i]=0;
          viewStream[i]=0;
          viewIsStream[i]=false;
          viewFiles[i]=null;
        }
        for (int i=0;i<addToViewFiles.length;i++) {
          addToViewStreamFromExec[i]=0;
          addToViewStream[i]=0;
          addToViewStreamViewNumber[i]=0;
          addToViewFiles[i]=null;
          addToViewIsStream[i]=false;
        }

            // The command starts with the backend path and a space; the options below are appended
            // in a fixed order.
            cmdlines[0] = BACKEND + " ";

            //Block to populate column name
            int columnIndex =
                inData[0].getDataTableSpec().findColumnIndex(m_columnName);
            // The fallback to index 0 keeps the lookups below from failing on a negative index.
            if (columnIndex < 0) {
                // This should never happen, since the configure() verifies
                // that the column really exists in the input table.
                columnIndex = 0;
            }
            
            //Block to figure out temp file extension and input flag
            String m_inputExtension="";
            // Maps the column type to a file extension and an input flag. The first matching
            // branch wins, so a type compatible with several value interfaces gets the earlier
            // extension. If no branch matches, both the extension and the flag stay empty.
            DataType inputColTypeForFile=inData[0].getDataTableSpec().
		    									getColumnSpec(columnIndex).
		    									getType();
		    
		    //smiles, sd, mae, fp, im, mol2, pdb
            String preferredFlag="";
            
            
            boolean m_isMatrix=false;
            
		    if(inputColTypeForFile.isCompatible(MaestroValue.class)){
		    	m_inputExtension=".mae";
		    	preferredFlag="-imae";
		    }else if(inputColTypeForFile.isCompatible(SmilesValue.class)){
		    	m_inputExtension=".smi";
		    	preferredFlag="-ismi";
		    }else if(inputColTypeForFile.isCompatible(SdfValue.class)) {
		    	m_inputExtension=".sd";
		    	preferredFlag="-isd";
		    }else if(inputColTypeForFile.isCompatible(FingerPrintValue.class)){
		    	m_inputExtension=".fp";
		    	preferredFlag="-ifp";
		    }else if(inputColTypeForFile.isCompatible(CanvasMatrixValue.class)){
		    	m_inputExtension=".mat";
		    	preferredFlag="-im";
		    	m_isMatrix=true;
		    }else if(inputColTypeForFile.isCompatible(Mol2Value.class)){
		    	m_inputExtension=".mol2";
		    	preferredFlag="-imol2";
		    }else if(inputColTypeForFile.isCompatible(PdbValue.class)){
		    	m_inputExtension=".pdb";
		    	preferredFlag="-ipdb";
		    }

            File inputFile2=null, inputFile=null;
            String inputFileName="";

            HashMap<String,String> keyToTitle=null;

          // The input file is created in the temp directory with the chosen extension, marked for
          // deletion on JVM exit and recorded for releaseTempResources.
          inputFile=inputFile2=File.createTempFile(
      	        "CanvasDBCS_in_",m_inputExtension,tmpDirFile);
      	        inputFile2.deleteOnExit();
      	        allTempFiles.add(inputFile2);
      	        inputFileName=inputFile2.getName();
        	  
              long prevTime=System.currentTimeMillis();
              logger.info("Preparing input file '"+inputFile.getAbsolutePath()+"'");
              
              // The matrix branch below reads the first row, so an empty table is rejected here
              // with a clear message.
              if(m_isMatrix && inData[0].getRowCount()==0){
                throw new Exception("Input table has no rows; a matrix column needs at least one row");
              }
              //If we have a matrix AND it is saved as a file then copy the file
              if(m_isMatrix && ((CanvasMatrixCell) inData[0].iterator().next().getCell(columnIndex)).isSavedAsFile()){
            	  // For a matrix cell stored on disk, only the first row's file name is used, and
            	  // the file is copied into the temp input file instead of being written out cell
            	  // by cell.
            	  String filename=((CanvasMatrixCell) inData[0].iterator().next().getCell(columnIndex)).getFileName();
            	  File origMatFile=new File(filename);
            	  // If the referenced matrix file is missing, the status is set to error and
            	  // beforeCanceledException runs before the exception is thrown.
            	  if(!origMatFile.exists()){
            		  logger.error("Matrix file '"+filename+"' does not exist.");
            		  
                      setStatus(Status.ERROR);
                	  this.beforeCanceledException();
                	  throw new Exception("Matrix file '"+filename+"' does not exist.");
            	  }
            	  
            	  // Copies in 1024-byte chunks. read returns -1 at the end of the file, which ends
            	  // the loop.
            	  InputStream in = new FileInputStream(filename);
                  OutputStream out = new FileOutputStream(inputFile);
                  byte[] buf = new byte[1024];
                  int len;
                  while ((len = in.read(buf)) > 0){
                      out.write(buf, 0, len);
                  }
                  in.close();
                  out.close();
            
            	  
              }else{//May be matrix originally in memory, or if fps, always in memory
              
	              // In-memory matrices, fingerprints and all other column types are written by the
	              // helper. keyToTitle is null and false is passed for the flag.
	              MAEFileUtils.writeTypeToFileFromColumn(inputFile,
	            		  inData[0],
	            		  columnIndex,
	            		  keyToTitle,
	            		  false, 
	                      m_exec,
	                        smilesColToMolCol[0],m_columnName);
              }
              // Logs the time taken to prepare the input file, in seconds.
              logger.info("Finished preparing file time "+((System.currentTimeMillis()-prevTime)/1000.0)+" seconds");

            // Set m_fn_columnName to the name of the input file (without
            //   directory information); fall back to a random name if empty.
            if (inputFileName.trim().length()==0)
                inputFileName="CanvasDBCS_in_"+
                MAEFileUtils.randomAsciiString(5)+
    	        m_inputExtension;
            // The bare file name goes onto the command line after the input flag.
            m_fn_columnName=inputFileName;
          

        //Now set rest of command line arg(s)...
            cmdlines[0] += " " + preferredFlag+ " " + m_fn_columnName;
                    
            // Tells the backend to write its CSV under the random name chosen earlier.
            cmdlines[0] +=" -o "+m_tmpOutFile;
            
            //Number of Subsets
            if(m_numberOfSubsetsSET){
            	// Example, with spacing simplified: fingerprint input, 5 subsets, sphere,
            	// threshold 0.5, soergel, init random and a blank seed give BACKEND -ifp
            	// CanvasDBCS_in_N.fp -o CanvasDBCS_M_out.csv -n 5 -init random -d 0.5 -metric
            	// soergel -method sphere.
            	cmdlines[0] +=" -n "+m_numberOfSubsets +" ";
            }else{
            	// Each else branch only adds a space, so skipped options leave runs of spaces in
            	// the command line.
            	cmdlines[0]+=" ";
            }
            
                    
            //Representative picking/Initialization methods
            if(m_initTypeDEF) {
              	// Sends the init method unless it is dise.
              	cmdlines[0] +=" -init "+m_initType+" ";
              }else{
              	cmdlines[0]+=" ";
              }
            
            //Threshold Distance
            if(m_addDistanceThreshold){
            	// Sends -d only for sphere and dise.
            	cmdlines[0] +=" -d "+m_distanceThreshold +" ";
            }else{
            	cmdlines[0]+=" ";
            }
            
            //Distance Metric Method
            if(m_inputIsFingerPrint){
            	// The metric is passed only for fingerprint input; matrix input already carries
            	// its distances.
            	cmdlines[0] +=" -metric "+m_metricType +" ";
            }else{
            	cmdlines[0]+=" ";
            }
            
            //Force binary fingerprints
            if(m_forceBinaryDEF){
            	// Sends -forceBinary only for fingerprint input with the option set.
            	cmdlines[0] +=" -forceBinary ";
            }else{
            	cmdlines[0]+=" ";
            }
            
            //Random Seed        
            if(m_randomSeedDEF){
            	// The seed is appended only under the conditions computed in m_randomSeedDEF.
            	cmdlines[0] +=" -seed "+m_randomSeed +" ";
            }else{
            	cmdlines[0]+=" ";
            }
            
            //Selection Method
            cmdlines[0] +=" -method "+m_selectionMethod;
            
            
            
            //Execute backend now
          final BufferedDataTable[] finData=inData;
          // Final copies, so the anonymous threads below can capture them.
          final File tmpDir=tmpDirFile;
       // We use a separate thread to call the executable so that
        //   the user can cancel the job while running
        final IOException[] execError=new IOException[1];
        // The exec thread builds the platform-specific command, starts the process in the temp
        // directory and blocks until it exits. An IOException is stored in execError and rethrown
        // on the node thread after the join, while an InterruptedException is only printed.
        final Thread execThread=(new Thread() {
            @Override
            public void run() {
              try {
                   Process proc=null;
                   int m_rowNumber=1;
  
                		long execPrevTime=System.currentTimeMillis();
                		logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
                		// Copied into a local array so the Windows branches can replace the
                		// command without changing cmdlines.
                		String exec[]=new String[1];
                  	  for(int i=0;i<1;++i){
                  	      exec[i]=cmdlines[i];
                  	  }
                  	  
                  	  // For windows (and cygwin) convert the windows
                      //   filenames to unix filenames
                      if (MAEFileUtils.isWindows) {
                        // In winrun mode, everything up to and including the first "run " is
                        // dropped. For example "x run prog -o out" becomes "prog -o out", which is
                        // then passed to winrun.bat.
                        if (useWinRun[0]) {
                          // The winrun script deals with the '\'s itself, so do
                          //   not do any filename conversions.
                          // If the command has the word "run" followed by a space,
                          //   drop everything up to and including it.
                          if (exec[exec.length-1].indexOf("run ")>=0) {
                        	  exec[exec.length-1]=exec[exec.length-1].
                              substring(exec[exec.length-1].indexOf("run ")+4);
                          }
            
                          // Makes sure both winrun scripts exist in the scripts temp location
                          // before they are called.
                          MAEFileUtils.loadFileToScriptTempIfNotExists(
                            "winrun.bat",logger);
                          MAEFileUtils.loadFileToScriptTempIfNotExists(
                            "winrun.js",logger);
                          // Quotes the script path and appends the command, giving a single string
                          // for MAEFileUtils.exec.
                          exec=new String[] {("'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
                                                MAEFileUtils.separator+
                                                "winrun.bat' "+exec[exec.length-1])};
                        } else if (useWinNothing[0]) {
                          // Run the command line as it is
                          exec[exec.length-1] = exec[exec.length-1];
                          // Runs the command line unchanged, as a single-element array.
                          exec=new String[] {exec[exec.length-1]};
                        } else if (useWinSh[0]) {
                          // Create an .sh file that we will execute in place of the
                          //   the "sh ..." command
                        	File inFile=File.createTempFile(
                	        "ChemExternalTool_in_sh_",".sh",tmpDir);
                        	// The generated .sh file is recorded so it is removed along with the
                        	// other temp files.
                        	allTempFiles.add(inFile);
                          
                          FileWriter fw=new FileWriter(inFile);

                          // The script body is the command with its file names converted by
                          // MAEFileUtils.convertFileName.
                          fw.write(MAEFileUtils.convertFileName(exec[exec.length-1]));
                          fw.close();

                          // Run this file with sh
                          exec[exec.length-1] = "sh \""+inFile.getAbsolutePath()+"\"";
                        } else {
                          // Convert the filenames (back) to WINDOWS filenames
                          exec[exec.length-1] =
                            MAEFileUtils.convertFileName(exec[exec.length-1]);
                          
                            // The default Windows path: the converted command is run through
                            // run.bat, which is copied into place first if it is missing.
                            MAEFileUtils.loadFileToScriptTempIfNotExists(
                              "run.bat",logger);
                            exec=new String[] {("'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+
                                                  MAEFileUtils.separator+
                                                  "run.bat' "+exec[exec.length-1])};
                        }
                        // Logs the final Windows command for diagnosis.
                        logger.info("WINDOWS: '"+exec[exec.length-1]+"'");
                      }

                        // A single string goes through MAEFileUtils.exec and a longer array
                        // through Runtime.exec. Both use the temp directory as the working
                        // directory, which is what makes the bare input and output names resolve.
                        if(exec.length==1){
                          proc=MAEFileUtils.exec(exec[0],null,tmpDir);
                        }else{
                          proc=Runtime.getRuntime().exec(exec,null,tmpDir);
                        }
                        // Published before waitFor, so the view updater and the clear and reload
                        // methods can reach the running process.
                        procs[0]=proc;

                        // The exit status is not inspected here. Success is judged afterwards from
                        // the presence and contents of the output file.
                        proc.waitFor();
                        // Skip the rest when the job has been canceled
                        if(m_isCanceled){
                        	// On cancel the thread returns before m_procArr[0] is set, so the
                        	// finished process is not published.
                        	return;
                        }
                        logger.info("Completed time "+((System.currentTimeMillis()-execPrevTime)/1000.0)+" seconds");
                        // Stores the completed process only after a normal exit.
                        m_procArr[0]=proc;
              } catch (IOException ioe) {
                ioe.printStackTrace();
                // Saved so the node thread can rethrow it after join, because an exception cannot
                // cross out of run().
                execError[0]=ioe;
              } catch (InterruptedException ie) {
                ie.printStackTrace();
              }
            }//end run method
        });//end exec thread definition

        // Clear the streams
        for (int i=0;i<1;i++) {
          // Points the single view at stream 2 of the process and resets its read position before
          // any output arrives.
          viewIsStream[i]=true;
          viewStream[i]=2;
          viewStreamFromExec[i]=0;
        }
        
        for (int i=0;i<1;i++) {
          viewText[i]="";
        }
        for (int i=0;i<1;i++) {
          viewFilesIS[i]=null;
          viewFilesIS2[i]=null;
        }
        // With zero add-to-view streams this loop does nothing.
        for (int i=0;i<addToViewFilesIS.length;i++) {
          addToViewFilesIS[i]=null;
          addToViewFilesIS2[i]=null;
        }

        // The running state is set and the views repainted before launch, so the view shows
        // "Running..." while the process works.
        m_isComplete=false;
        m_isRunning=true;
        m_isCanceled=false;
        m_isError=false;
        m_status="Running...";
      
        this.notifyViews(this);
        
            // The exec thread starts first, because the updater waits on it.
            execThread.start();
            
            // Set to false before the updater starts; the flag array is handed to the helper
            // together with the thread array.
            m_stopThread[0]=false;
            
                // Thread that waits for the executable and updates the views
                m_thread[0]=new Thread(){
                	@Override
                	public void run(){
	                	// The helper waits for execThread and keeps the view refreshed from the
	                	// shared stream arrays, using thisObj to repaint.
	                	MAEFileUtils.waitForExecThreadAndUpdateViews(
	          				  m_procArr,
	          				  execThread,
	          				  viewIsStream,
	          				  viewStream,
	          				  viewFilesIS,
	          				  viewFilesIS2,
	          				  viewTextIsHTML,
	          			        viewStreamFromExec,
	          					beforeViewText,
	          					afterViewText,
	          					procs,
	          					addToViewFiles,
	          					addToViewFilesIS,
	          					addToViewFilesIS2,
	          				    addToViewIsStream,
	          				    addToViewStream,
	          				    addToViewStreamViewNumber,
	          				  execISout,
	          				  execISerr,
	          				  executableHasViewThatReadsFromStream,
	          				  viewFiles,
	          			      addToViewStreamFromExec,
	          			    viewText,
	          			    logger,
	          			    thisObj,
	          			    m_stopThread,
	          			  m_thread,
	          			tmpDir
	          			 );	
	              }
                };
          	m_procArr[0]=null;
            
            m_thread[0].start();
          
          try{
        	  // Waits for the process thread. Any interruption of the wait is ignored so the
        	  // cleanup below still runs.
        	  execThread.join();
          }catch(Throwable e){
        	  ;
          }
          
          // Waits for the updater, so no view refresh is still running while the output file is
          // read.
          if(m_thread[0]!=null){
    		    m_thread[0].join();
    		  }      
          // Clears the thread and process references now that both threads have ended.
          m_thread[0]=null;
          m_procArr[0]=null;
          
          // A last view refresh after both threads are done, so the view holds the complete
          // process output.
          MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
        		  addToViewStreamFromExec, viewStream, viewText,
      			addToViewStream, addToViewStreamViewNumber,
      			addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML,
      			viewIsStream, addToViewIsStream, beforeViewText,
      			afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream,
      			execISout, execISerr, procs);
        //At this point the process is done
          if (m_isCanceled) {
        	    // On cancel, the temp resources are released before beforeCanceledException and
        	    // the throw, so no files or streams are left open.
        	    releaseTempResources(allTempReaders,allTempFiles);

    	        this.beforeCanceledException();
      		  throw new Exception("Canceled");
          }
          // An I/O error from launching the process is rethrown here, after cleanup and with the
          // status set to error.
          if(execError[0]!=null){
            releaseTempResources(allTempReaders,allTempFiles);
            setStatus(Status.ERROR);
            throw execError[0];
          }
          
          
          
          
          // Setup for the output tables
    	  boolean[] redoDataTableSpec=new boolean[1];
    	  // One output table; bdc, the column specs and outputBT are all arrays of length 1 to
    	  // match the single output port.
    	  BufferedDataTable[] outputBT= new BufferedDataTable[1];
    	  Vector[] dataColumnSpecCreators=
              new Vector[1];
          for (int i=0;i<1;i++) {

              dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();

          }

          DataColumnSpecCreator dcsc=null;
          // The two output columns must match the spec that configure returns, or the output would
          // not fit the declared table.
          dataColumnSpecCreators[0].add(new DataColumnSpecCreator("SubsetIndex",DataType.getType(org.knime.core.data.def.IntCell.class)));
          dataColumnSpecCreators[0].add(new DataColumnSpecCreator("BestRepresentative",DataType.getType(StringCell.class)));
          
          BufferedDataContainer bdc[]=new BufferedDataContainer[1];

          DataColumnSpec allColumnSpecs[][]=new DataColumnSpec[1][];

          // Creates bdc[0] and allColumnSpecs[0] from the column creators.
          MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
          // Done with setup of output tables

	   	      int rowID=0,colID=0;
	   	      long outputPrevTime=System.currentTimeMillis();
	    	  logger.info("Preparing output");
	      	  //Get object for reading in output file
	      	  BufferedReader reader = null;
            
	      	  ByteCountingStream countingStream = null;
	      	 // Same path the backend wrote to, because it ran with the temp directory as its
	      	 // working directory.
	      	 File outFile=new File(tmpDir + MAEFileUtils.separator + m_tmpOutFile);
	      	 // No output file means the run failed. The status is set to error, and the updater is
	      	 // joined before the views are repainted and the view text is logged.
	      	 if(!outFile.exists()){
	      		 JobHostManager.checkScriptsVariable(logger);
	      		 m_isComplete=false;
            	   m_isCanceled=false;
            	   m_isRunning=false;
            	   m_isError=true;
            	   m_status="Error";
            	   
            	   //Make sure this is done with thread
            	   if(m_thread[0]!=null && m_thread[0].isAlive()){
            		   m_thread[0].join();
            	   }
            	   this.notifyViews(this);
            	   MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
            	   releaseTempResources(allTempReaders,allTempFiles);
            	   throw new Exception("Output file '"+m_tmpOutFile+"' not found");
            	   
	      	 }
	      	  // The output file is read through a byte-counting wrapper. The reader is recorded so
	      	  // it is closed on every exit from the loop.
	      	  countingStream =
	              new ByteCountingStream(new FileInputStream(outFile));
	            reader = new BufferedReader(
	              new InputStreamReader(countingStream));
	            // The first line is a header; it is read and discarded next, so the loop starts at
	            // data.
	            allTempReaders.add(reader);
	            
	            //Toss the header...
	            reader.readLine();

            // continueToNextRow is updated by the parse helper for each line; anyOutput records
            // whether at least one row was added.
            boolean continueToNextRow=true;
            boolean anyOutput=false;

            rowID=0; colID=0;
            final RowIterator keyRowIterator;
            HashSet<String> allRowKeys = new HashSet<String>();
            if ( inData.length > 0 ) {
              keyRowIterator = inData[0].iterator();
            } else {
              keyRowIterator = null;
            }
            // Handles one output line per pass. The loop ends only through the return at the end
            // of the file or through an exception.
            while (true) {
              hasErrorsForLine[colID]=false;
              final DataRow keyDataRow;
              if (keyRowIterator != null && keyRowIterator.hasNext() ) {
                keyDataRow = keyRowIterator.next();
              } else
              {keyDataRow = null;}
              RowKey rk=null;
              // Takes the first key "Row<n>" not yet used, starting at rowID. With rowID 0 the
              // first key is Row0; rowID is then raised after each added row, so the next key is
              // Row1.
              for (rk=new RowKey("Row"+rowID);
                allRowKeys.contains(rk.toString());
                rk=new RowKey("Row"+rowID))
              {rowID++;}
              allRowKeys.add(rk.toString());

              Vector allDataCells = new Vector();

              String dataLine="";
              boolean readDataLine=false;
              // A read failure is treated like the end of the file.
              try {
                dataLine = reader.readLine();
                readDataLine = dataLine!=null;
              } catch (Exception readEx) {
                readDataLine=false;
              }

              // Populate allDataCells with the output columns of dataLine
              boolean[] continueToNextRowARR2= new boolean[] {continueToNextRow};
              // Parses the comma-separated line into cells that match the column specs. The
              // one-element array carries the continue flag in and out, and the returned value
              // replaces anyOutput.
              anyOutput=MAEFileUtils.fillOneCSVRowFromString(
                readDataLine,
                dataLine,
                false,//fromDB
                reader,
                true,
                allDataCells,
                dataColumnSpecCreators[0].size(),
                ",",
                allColumnSpecs[0],
                hasErrorsForLine,
                colID,
                continueToNextRowARR2,
                anyOutput,
                m_thread,
                logger,
                viewShouldLogOnError,
                viewText);
              continueToNextRow=continueToNextRowARR2[0];

              // Check to see if user canceled before adding to dataTable row
            	boolean isCan=false;
				// Checked on each line before the row is added, so a cancel stops reading promptly
				// and releases the temp resources.
				try{exec.checkCanceled();}catch(CanceledExecutionException cee){isCan=true;}
            if (isCan) {
              releaseTempResources(allTempReaders,allTempFiles);
              	m_isRunning=false;
                m_status="Canceled";
                m_isCanceled=true;
                this.notifyViews(this);

                  this.beforeCanceledException();
            		  throw new Exception("Canceled");
            }
            // The parsed cells are copied in order from the Vector into an array to build the row.
            if (continueToNextRow) {
              anyOutput = true;
              DataCell []  dc = new DataCell[allDataCells.size()];
              int q=0;
              for (Enumeration<DataCell> en=allDataCells.elements();
                  en.hasMoreElements();) {
                dc[q++] = en.nextElement();
              }
              DataRow row = new DefaultRow(rk,dc);
              bdc[0].addRowToTable(row);
              // Moves rowID past the key just used.
              rowID++;

              //  Turn on hasErrors for this column if needed
              if (hasErrorsForLine[colID]) {hasErrors[colID]=true;}

              //  Turn off hasAllErrors for this column if needed
              if (hasAllErrors[colID] && !hasErrorsForLine[colID]) {
                // hasAllErrors is cleared by the first line without errors.
                hasAllErrors[colID]=false;
              }
            } else {
              // Reached when the helper signals there are no more rows. If any rows were added,
              // the output tables are built; otherwise the run counts as failed.
              if (anyOutput) {
                //At least one row of output
            	logger.info("Finished preparing output: time "+((System.currentTimeMillis()-outputPrevTime)/1000.0)+" seconds");
            	
            	// Closes the containers into the output tables.
            	MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);

            	releaseTempResources(allTempReaders,allTempFiles);

              } else {
                // No output rows at all
                releaseTempResources(allTempReaders,allTempFiles);
                // Output with no rows: resources are released and the status is set to error; the
                // updater is joined before the views are repainted.
                JobHostManager.checkScriptsVariable(logger);
                m_isComplete=false;
          	   m_isCanceled=false;
          	   m_isRunning=false;
          	   m_isError=true;
          	   m_status="Error";
          	   
            	   //Make sure this is done with thread
          	   if(m_thread[0]!=null && m_thread[0].isAlive()){
          		   m_thread[0].join();
          	   }
          	   this.notifyViews(this);
          	   MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
          	   throw new Exception("Output files not found.");
              }

              // Turn off the progress bar
              exec.setProgress(1.0,"Finished");
              
              // Marks the node finished and repaints the views before returning the table.
              m_isRunning=false;
              m_status="Finished";
              m_isComplete=true;
              
              this.notifyViews(this);

              m_exec=null;

              // Records the finish time in milliseconds.
              m_endOfExecutionTime=System.currentTimeMillis();

              return outputBT;
            }
          }
    }

  /**
   * Closes the temp readers and every view input stream. Temp files are deleted only when the
   * delete.temp preference is true, so with it off they stay in the temp directory.
   */
  private void releaseTempResources(Vector<Reader> allTempReaders,Vector<File> allTempFiles) {
    MAEFileUtils.clearReaders(allTempReaders);
    MAEFileUtils.closeAllViewInputStreams(
        viewFilesIS,
        viewFilesIS2,
        addToViewFilesIS,
        addToViewFilesIS2,
        execISout,
        execISerr);
    if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")){
      MAEFileUtils.clearFiles(allTempFiles);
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
    
	  // Every problem found is added to this list, and all of them are reported together in one
	  // exception at the end.
	  Vector<String> invalidSettingsStrings=new Vector<String>();

	    //Reset value of m_columnName if previous setting no longer valid in data
	      if (inSpecs != null && inSpecs[0]!=null && m_columnName!=null) {
	        // A saved column name that is no longer in the input is set to null, so the default
	        // below can replace it.
	        if (inSpecs[0].getColumnSpec(m_columnName)==null) {
	        	m_columnName = null;
	        }
	      }
	      // Default the column to the first canvas matrix or fingerprint column
	      if (m_columnName==null ||m_columnName.trim().length()==0) {
	        // Picks the first column that is a canvas matrix or a fingerprint.
	        for(int i=0;i<inSpecs[0].getNumColumns();i++) {
	          DataType dt = inSpecs[0].getColumnSpec(i).getType();
	          if (dt.isCompatible(CanvasMatrixValue.class) || dt.isCompatible(FingerPrintValue.class)){
	        	  m_columnName = inSpecs[0].getColumnSpec(i).getName();
	            break;
	          }
	        }
	      }
	      
	      // Record an error if there is still no compatible column at this point
	      if (m_columnName==null || m_columnName.trim().length()==0 ||
	    		    inSpecs==null || inSpecs[0]==null || inSpecs[0].
	    		    	getColumnSpec(m_columnName)==null ||
	    		    	(!inSpecs[0].
	    		    			getColumnSpec(m_columnName).
		      			    		getType().
		      			    		isCompatible(CanvasMatrixValue.class)
		      			 && !inSpecs[0].
	    		    			getColumnSpec(m_columnName).
		      			    		getType().
		      			    		isCompatible(FingerPrintValue.class))) {
	    	  // Added when there is still no usable column of either type.
	    	  invalidSettingsStrings.add("Input needs to be correct type CanvasMatrixValue, FingerPrintValue,");
	      }
      //Finish taking care of input column name

      
      //Now set input type variables
      boolean columnOk=invalidSettingsStrings.isEmpty();
      // The type flags are set only when the column check found no problem.
      if(columnOk){
      	m_inputIsMatrix=inSpecs[0].
						getColumnSpec(thisObj.m_columnName).
						getType().
						isCompatible(CanvasMatrixValue.class);
	 	
      	m_inputIsFingerPrint=inSpecs[0].
		   						getColumnSpec(thisObj.m_columnName).
		   						getType().
		   						isCompatible(FingerPrintValue.class);
      }
	  

      //Verify input for selection methods maxsum and maxmin
      if(m_selectionMethod.equals("maxsum") || m_selectionMethod.equals("maxmin")){
    	  // maxsum and maxmin need an explicit subset count.
    	  if(m_numberOfSubsets.trim().length()==0){
    		  	String mssg="Number of subsets requested is manditory for maxsum or maxmin selection methods, please enter value";
    		  	logger.error(mssg);
    		  	invalidSettingsStrings.add(mssg);
    	  }
      }//Done with verification of maxsum or maxmin
      
      
      //Verify Representative or Dissimilar initialization methods
      if((m_initType.equals("representative") || m_initType.equals("dissimilar")) &&
      !(m_selectionMethod.equals("maxsum") || m_selectionMethod.equals("maxmin"))){
    	  	
    	  	// For example, init representative with the sphere method is rejected; representative
    	  	// and dissimilar are allowed only with maxsum or maxmin.
    	  	String mssg="Invalid Initialization method '"+m_initType+"' with Selection Method '"+m_selectionMethod+"', please reconfigure";
		  	logger.error(mssg);
		  	invalidSettingsStrings.add(mssg);
      }
      	
      	
      //Combination of methods involving canvas matrices/fingerprints
      if (columnOk && inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(CanvasMatrixValue.class)){
    	  // Matrix input cannot use the dise method.
    	  if(m_selectionMethod.equals("dise")){
    		  	String mssg="Canvas Matrix Input does not work with Selection Method 'dise', please reconfigure";
			  	logger.error(mssg);
			  	invalidSettingsStrings.add(mssg);  
    	  }
      }else if(columnOk && inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(FingerPrintValue.class)){
    	  // Fingerprint input allows only sphere or dise. Several of these checks can fail at
    	  // once, and each adds its own message.
    	  if(!(m_selectionMethod.equals("sphere") || m_selectionMethod.equals("dise"))){
  		  	String mssg="Fingerprint Input requires either Selection Method 'sphere' or 'dise', please reconfigure";
		  	logger.error(mssg);
		  	invalidSettingsStrings.add(mssg);  
    	  }
      }
      
      
      //Check the input column again

	    //Reset value of m_columnName if previous setting no longer valid in data
	      if (inSpecs != null && inSpecs[0]!=null && m_columnName!=null) {
	        // The same reset, default choice and type check run again here. With no usable column
	        // each pass adds its message, so the joined text contains it once per pass.
	        if (inSpecs[0].getColumnSpec(m_columnName)==null) {
	        	m_columnName = null;
	        }
	      }
	      // Default the column to the first canvas matrix or fingerprint column
	      if (m_columnName==null ||m_columnName.trim().length()==0) {
	        for(int i=0;i<inSpecs[0].getNumColumns();i++) {
	          DataType dt = inSpecs[0].getColumnSpec(i).getType();
	          if (dt.isCompatible(CanvasMatrixValue.class) || dt.isCompatible(FingerPrintValue.class)){
	        	  m_columnName = inSpecs[0].getColumnSpec(i).getName();
	            break;
	          }
	        }
	      }
	      
	      // Record an error if there is still no compatible column at this point
	      if (m_columnName==null || m_columnName.trim().length()==0 ||
	    		    inSpecs==null || inSpecs[0]==null || inSpecs[0].
	    		    	getColumnSpec(m_columnName)==null ||
	    		    	(!inSpecs[0].
	    		    			getColumnSpec(m_columnName).
		      			    		getType().
		      			    		isCompatible(CanvasMatrixValue.class)
		      			 && !inSpecs[0].
	    		    			getColumnSpec(m_columnName).
		      			    		getType().
		      			    		isCompatible(FingerPrintValue.class))) {
	    	  invalidSettingsStrings.add("Input needs to be correct type CanvasMatrixValue, FingerPrintValue,");
	      }
      //Finish taking care of input column name

    // Definitions of the output data columns
	Vector[] dataColumnSpecCreators=
      new Vector[1];
  for (int i=0;i<1;i++) {

      dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();

  }

  DataColumnSpecCreator dcsc=null;

  
  //Now... populate columns based on input/output combination
  if (inSpecs.length==0) {
      // Both branches declare the same two columns, matching the creators in execute.
      dataColumnSpecCreators[0].add(
          new DataColumnSpecCreator("SubsetIndex",DataType.getType(org.knime.core.data.def.IntCell.class)));
      dataColumnSpecCreators[0].add(
        new DataColumnSpecCreator("BestRepresentative",DataType.getType(StringCell.class)));
  } else {
	  dataColumnSpecCreators[0].add(
	            new DataColumnSpecCreator("SubsetIndex",DataType.getType(org.knime.core.data.def.IntCell.class)));
	      dataColumnSpecCreators[0].add(
	        new DataColumnSpecCreator("BestRepresentative",DataType.getType(StringCell.class)));
  }

  // Joins the messages with " and "; for messages A and B the exception text is "A and B".
  if(!invalidSettingsStrings.isEmpty()){
	  String invString="";
	  for(Enumeration en=invalidSettingsStrings.elements();
	  	en.hasMoreElements();){
		  String iS=(String) en.nextElement();
		  if(en.hasMoreElements()){invString+=iS+" and ";}
		  else{invString+=iS;}
	  
	  }
	  throw new InvalidSettingsException(invString);
  }
  //Now create the data specs
  DataTableSpec [] dts=new DataTableSpec[1];
  for (int i=0;i<1;i++) {
    // Builds the single output spec from the creators in order.
    if (dataColumnSpecCreators[i].size()>0) {
		DataColumnSpec [] allDataColumnSpecsForTable =
		new DataColumnSpec [dataColumnSpecCreators[i].size()];
		//go through and populate the outputColumnspecs
		int j=0;
		for (Enumeration en=dataColumnSpecCreators[i].elements();
		    en.hasMoreElements();) {
		    dcsc=(DataColumnSpecCreator) en.nextElement();
		    allDataColumnSpecsForTable[j]=dcsc.createSpec();
		    j++;
		}
		dts[i]=new DataTableSpec(allDataColumnSpecsForTable);
    }
  }
  
  return dts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
	  
    // The keys written here must match those read in validateSettings and
    // loadValidatedSettingsFrom.
    settings.addString(CFG_COLUMN_NAME, m_columnName);
    
    
    settings.addBoolean(CFG_INPUT_IS_MATRIX, m_inputIsMatrix);
    settings.addBoolean(CFG_INPUT_IS_FINGERPRINT, m_inputIsFingerPrint);
    
    settings.addString(CFG_NUMBER_OF_SUBSETS, m_numberOfSubsets);
    settings.addString(CFG_THRESHOLD_DISTANCE,m_distanceThreshold);
    settings.addString(CFG_SELECTION_METHOD, m_selectionMethod);
    settings.addString(CFG_LINKAGE_TYPE, m_linkageType);
    settings.addString(CFG_METRIC_METHOD, m_metricType);
    settings.addBoolean(CFG_FORCE_BINARY, m_forceBinary);
    settings.addString(CFG_INIT_METHOD, m_initType);
    settings.addString(CFG_RANDOM_SEED, m_randomSeed);
    
    
    // Stores the plugin bundle version so that a later load can log when settings come from a
    // different version.
    settings.addString("draralin_plugin_version",
    		DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
  }
  

  /**
   * {@inheritDoc}
   */

  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
          throws InvalidSettingsException {
	  
	  String loadedVersionString="";

		try{
			loadedVersionString=
			settings.getString("draralin_plugin_version");
		}catch(Exception e){
			;//Ignore, the version has never been saved
		}

		try{
			//Give info if loaded from previous version
			String currentVersionString=
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			// A blank or missing version only produces a log line.
			if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
	
				logger.info("Loading node created before "+
						"Draralin nodes v10036"+", current version="+
						"'"+
						currentVersionString+"'");
	
			}else if(!currentVersionString.equals(loadedVersionString)){
	
				logger.info("Loading node created in previous version="+
						"'"+loadedVersionString +"'"+
						" "+
						"current version="+
						"'"+
						currentVersionString+"'");
	
			}
		}catch(Exception e){
			;
		}
		
		
		try{
			  // Each optional key is read in its own try, so a missing key keeps the current
			  // value.
			  m_columnName=settings.getString(CFG_COLUMN_NAME);
		}catch(Exception e){
			  //Will populate elsewhere
			  ;
		}
		
		try{
			boolean tmpInputIsMatrix =settings.getBoolean(CFG_INPUT_IS_MATRIX);
			m_inputIsMatrix=tmpInputIsMatrix;
		}catch(InvalidSettingsException e){;}
		
		try{
			boolean tmpInputIsFingerPrint =settings.getBoolean(CFG_INPUT_IS_FINGERPRINT);
			m_inputIsFingerPrint=tmpInputIsFingerPrint;
		}catch(InvalidSettingsException e){;}
		
	    // Read without a try, so a missing subset-count key makes the load fail; the init type
	    // below is handled the same way.
	    m_numberOfSubsets=settings.getString(CFG_NUMBER_OF_SUBSETS);
		
		try{m_distanceThreshold= settings.getString(CFG_THRESHOLD_DISTANCE);}catch(InvalidSettingsException e){;}
	    
	    try{m_selectionMethod = settings.getString(CFG_SELECTION_METHOD);}catch(InvalidSettingsException e){;}
	    
	    try{m_linkageType = settings.getString(CFG_LINKAGE_TYPE);}catch(InvalidSettingsException e){;}
	    
	    try{m_metricType =settings.getString(CFG_METRIC_METHOD);}catch(InvalidSettingsException e){;}
	    
	    try{
	    	boolean tmpForceBinary =settings.getBoolean(CFG_FORCE_BINARY);
			m_forceBinary=tmpForceBinary;
	    }catch(InvalidSettingsException e){;}
	    
	    m_initType=settings.getString(CFG_INIT_METHOD);
	    
	    try{
			m_randomSeed =settings.getString(CFG_RANDOM_SEED);
	    }catch(InvalidSettingsException e){;}
	    
	    // View text and status are read in one block. The first missing key stops the rest, and
	    // the later fields keep their current values.
	    try {
	      for (int viewNum = 0; viewNum < 1; viewNum++) {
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
	    } catch (InvalidSettingsException e) {
	      ;
	    }
  }

  /**
   * {@inheritDoc}
   */

  @Override
  protected void validateSettings(final NodeSettingsRO settings)
          throws InvalidSettingsException {
	  
	  // Mirrors loadValidatedSettingsFrom: the version difference is only logged here.
	  String loadedVersionString="";

		try{
			loadedVersionString=
			settings.getString("draralin_plugin_version");
		}catch(Exception e){
			;//Ignore, the version has never been saved
		}

		try{
			//Give info if loaded from previous version
			String currentVersionString=
				DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
			if(loadedVersionString==null || loadedVersionString.toString().trim().length()==0){
	
				logger.info("Validating node that was created before "+
						"Draralin nodes v10036"+", current version="+
						"'"+
						currentVersionString+"'");
	
			}else if(!currentVersionString.equals(loadedVersionString)){
	
				logger.info("Validating node that was created in previous version="+
						"'"+loadedVersionString +"'"+
						" "+
						"current version="+
						"'"+
						currentVersionString+"'");
	
			}
		}catch(Exception e){
			;
		}
	  
	  
	  try{
		  settings.getString(CFG_COLUMN_NAME);
	  }catch(Exception e){}

	  
	  try{
		  settings.getBoolean(CFG_INPUT_IS_MATRIX);
	  }catch(InvalidSettingsException e){}
	  
	  try{
		  settings.getBoolean(CFG_INPUT_IS_FINGERPRINT);
	  }catch(InvalidSettingsException e){}
	  
	  // Only the subset count and the init type are required; every other key is probed and a
	  // missing one is ignored.
	  settings.getString(CFG_NUMBER_OF_SUBSETS);
	  
	  try{
		  settings.getString(CFG_THRESHOLD_DISTANCE);
	  }catch(InvalidSettingsException e){}
	  
	  try{
		  settings.getString(CFG_SELECTION_METHOD);
	  }catch(InvalidSettingsException e){}
	  
	  try{
		  settings.getString(CFG_LINKAGE_TYPE);
	  }catch(InvalidSettingsException e){}
	  
	  try{
		  settings.getString(CFG_METRIC_METHOD);
	  }catch(InvalidSettingsException e){}
	  
	  try{
		  settings.getBoolean(CFG_FORCE_BINARY);
	  }catch(InvalidSettingsException e){}
	  
	  settings.getString(CFG_INIT_METHOD);
	  
	  try{
		  settings.getString(CFG_RANDOM_SEED);
	  }catch(InvalidSettingsException e){}
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadInternals(final File internDir,
          final ExecutionMonitor exec) throws IOException,
          CanceledExecutionException {
	  
	  // Restores status and view text from internalData.xml. If the file is missing, the current
	  // state is kept.
	  try{
	    File f = new File(internDir, "internalData.xml");
	    
	    if (f.exists()) {          
	      FileInputStream fis = new FileInputStream(f);
	      NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	      fis.close();

	      // Restore the node state
	      this.m_status=config.getString("status_setting");
	      this.m_isRunning=config.getBoolean("isrunning_setting");
	      this.m_isCanceled=config.getBoolean("iscanceled_setting");
	      this.m_isComplete=config.getBoolean("iscomplete_setting");
	      this.m_isError=config.getBoolean("iserror_setting");
	      
	      // Fill up the view text with the config info.
	      for (int viewNum = 0; viewNum < 1; viewNum++) {
	        // Each view has its own sub-config holding the view, bview, aview and hview keys
	        // written by saveInternals.
	        ConfigRO subConfig = config.getConfig("view_"+viewNum);
	        viewText[viewNum] = subConfig.getString("view");
	        beforeViewText[viewNum] = subConfig.getString("bview");
	        afterViewText[viewNum] = subConfig.getString("aview");
	        viewTextIsHTML[viewNum] =
	          subConfig.getBoolean("hview");

	      }
	    }
	    
	  } catch (InvalidSettingsException ise) {
	    // The settings error is wrapped in an IOException with the original as cause, to fit the
	    // method's signature.
	    IOException ioe=new IOException(ise.getMessage());
	    ioe.initCause(ise);
	    throw ioe;
	  }
  }

  @Override
  protected void saveInternals(final File internDir,
          final ExecutionMonitor exec) throws IOException,
          CanceledExecutionException {
	  
	  // Writes the same keys that loadInternals reads, so the node's status and view survive a
	  // workflow reload.
	  Config config = new NodeSettings("CanvasDBCS_internal");
	  	       
	  	      // Save the node state
	  	      config.addString("status_setting",m_status);
	  	      config.addBoolean("isrunning_setting",m_isRunning);
	  	      config.addBoolean("iscanceled_setting",m_isCanceled);
	  	      config.addBoolean("iscomplete_setting",m_isComplete);
	  	      config.addBoolean("iserror_setting",m_isError);
	  	      
	  	      // Save the view text into the config file,
	  	      //   with form feed characters removed
	  	      for (int viewNum = 0; viewNum < 1; viewNum++) {
	  	        Config subConfig = config.addConfig("view_"+viewNum);
	  	        if (viewText[viewNum]!=null) {
	  	          // Null texts are saved as empty strings, so loadInternals always finds a string
	  	          // under each key.
	  	          viewText[viewNum]=viewText[viewNum].replaceAll(String.valueOf((char)12), "");
	  	          subConfig.addString("view", viewText[viewNum]);
	  	        } else {
	  	          subConfig.addString("view", "");
	  	        }
	  	        subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
	  	        if (beforeViewText[viewNum]!=null) {
	  	          subConfig.addString("bview", beforeViewText[viewNum]);
	  	        } else {
	  	          subConfig.addString("bview", "");
	  	        }
	  	        if (afterViewText[viewNum]!=null) {
	  	          subConfig.addString("aview", afterViewText[viewNum]);
	  	        } else {
	  	          subConfig.addString("aview", "");
	  	        }
	  	      }   

	  	      Config settings = config;
	  	      
	  	      File f = new File(internDir, "internalData.xml");
	  	      FileOutputStream fos=new FileOutputStream(f);
	  	      config.saveToXML(fos);
  }
 
}
