/*
 * Runs an external structure filter as a KNIME node with one input table and two output tables,
 * one for structures that match the filter and one for those that do not. configure validates the
 * settings, may pick the structure column itself, and builds both output specs. execute writes
 * that column to a temp file and builds one command line. It then runs the command on a worker
 * thread while a second thread streams its output into view 0, and parses the two result files
 * into two tables. The view arrays, the process arrays and the inherited status fields are shared
 * by execute, its two threads and the views, and each status change is followed by notifyViews;
 * settings travel as strings through saveSettingsTo, validateSettings and
 * loadValidatedSettingsFrom, while status and view text persist separately through saveInternals
 * and loadInternals.
 */
package com.draralin.knime.node.reosfilter;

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
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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

/**
 * This is the model implementation of REOSFilter.
 * This node runs the REOS filter of canvasSearch as an external program.
 */
public class REOSFilterNodeModel extends SchroNodeModel {
	/**
	 * Self-reference assigned as the constructor's last step. Inside the anonymous Thread
	 * subclasses of execute, this names the thread, so thisObj is what hands the node model to the
	 * view helpers; execute and configure also read settings through it. It is null while the
	 * constructor body runs.
	 */
	REOSFilterNodeModel thisObj = null; 
	static String nodeName = "REOSFilter";
	//variable that holds the node name
	
	static String getDateString() {
		try {
			SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG).format(Calendar.getInstance().getTime());
	}
	//returns string that is current date in HH:mm:ss MM.dd.yyyy format or alternatively DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG) if SimpleDateFormat creation fails
	
    Process[] procs = new Process[1];
    /**
     * useWinRun keeps Java's default false and the initializer below clears the other two, so on
     * Windows execute falls through to the run.bat wrapper. The flags form an if-else chain, so
     * only the first true one in the order winrun, nothing, sh is acted on.
     */
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];	
    boolean[] useWinNothing = new boolean[1];	
	//select how the command is launched on Windows: through winrun.bat, directly, through an sh script, or otherwise through run.bat
	
	{
		// Instance initializer, run before the constructor body on every new model; the explicit
		// false values match Java defaults, and useWinRun is not set here.
		useWinSh[0] = false;
		useWinNothing[0] = false;
	}
	
	
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	//set if the output stream of the executable is shown in a view

	int[] viewStreamFromExec = new int[1];
	//index of the executable whose stream is shown in the view with same index
	
	{
		// Executable 0 feeds a view from its output stream; execute also maps view 0 to executable
		// 0 with stream kind 2 before launching.
		executableHasViewThatReadsFromStream[0] = true;
	}
	
	/**
	 * Zero-length because this node has no extra views; the loops in execute that reset the
	 * additional-view slots have bound 0 and do nothing.
	 */
	int[] addToViewStreamFromExec = new int[0];
	//auxiliary array to viewStreamFromExec for further views streaming from the same executable

	int[] viewStream = new int[1];
	//kind of stream shown in the view with same index (0 when the view is not a stream)
	
	int[] addToViewStream = new int[0];
	//auxiliary array to viewStream for further views streaming from the same executable

	int[] addToViewStreamViewNumber = new int[0];
	//view numbers of the further views streaming from the same executable
	
	boolean[] viewIsStream = new boolean[1];
	boolean[] addToViewIsStream = new boolean[0];
	//if viewIsStream[n] is set to true then view n is streaming from the executable
	
	File[] viewFiles = new File[1];
	//set to output files to be read by a view with same index
	
	File[] addToViewFiles = new File[0];
	//auxiliary array for viewFiles

	public void clearProc(int procNum) {
		// Hands every view and stream array plus procNum to MAEFileUtils.clearProc. The
		// per-process arrays here hold a single slot, so 0 is the only index they contain.
		if (MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum)) {
			notifyViews(this);
		}
	}
	//clears the view streams of the given process; the views are notified if anything changed

	public void reloadProc(int procNum) {
		// Unlike clearProc this also passes the process array, the view file arrays and the stream
		// flags, and it calls no notifyViews here, so a view refresh has to come from elsewhere.
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
	}
	//reloads the view streams of the given process

    static String CFG_COLUMN_NAME_1 = "column_name_1";    
    /**
     * configure may overwrite this: a name absent from the input spec becomes null, and a blank or
     * null name is replaced by the first column compatible with MaestroValue, SmilesValue or
     * SdfValue, so the value saved afterwards can differ from the one chosen in the dialog.
     */
    String m_columnName1;//holds column name
    /**
     * execute overwrites it with the bare name of the input temp file. Its text before the last
     * dot is also the prefix used to delete matching files from the temp directory, e.g.
     * REOSFilter_in_42.smi gives REOSFilter_in_42.
     */
    String m_fn_columnName1;//holds name of the input file written from the column

    static String CFG_TITLE_COLUMN_NAME = "title_column_name";    
    /**
     * Consulted only when the structure column is SMILES-typed: execute stores this column's index
     * for the input writer, and configure rejects the settings when the index is not found.
     */
    String m_titleColumnName;//holds title column name
    String m_fn_titleColumnName;//holds title column name for chooser

    static String CFG_MAX_VIOLATIONS = "max_violations";    
    /**
     * Kept as text rather than a number; execute puts it on the command line only when it is
     * non-blank, and loading accepts any string, so the range check happens in configure.
     */
    public String m_maxViolations;//holds maximum number of violations allowed (defaults to 0)
	
    static String CFG_MATCH_OUTPUT_TYPE = "match_output_type";    
    /**
     * Recognised values are Maestro, Sd and Smiles, compared case-sensitively. Any other value
     * selects no format: the port gets no output flag before its file name, no columns, and
     * configure leaves its spec null.
     */
    String m_matchOutputType;//holds output type of the structures written to the first output port
	
    static String CFG_NON_MATCH_OUTPUT_TYPE = "non_match_output_type";    
    /**
     * Same three values as the match type; execute maps them to output flags ending in 2 so the
     * command can tell the two files apart.
     */
    String m_nonMatchOutputType;//holds output type of the structures written to the second output port
	
	
    /**
     * Static, so shared by all instances; the MAEFileUtils and JobHostManager helpers receive it
     * so their messages land under this class.
     */
    public static NodeLogger logger = NodeLogger.getLogger(
            REOSFilterNodeModel.class);

    /**
     * Sized one per view in the constructor and set false there; execute passes it with viewText
     * to MAEFileUtils.logViewsOnError on each failure path.
     */
    public boolean[] viewShouldLogOnError;
	//if true then the view output will be logged if there is an error associated with the node running 
	
    public boolean[] viewTextIsHTML;
	//used to indicate if viewText is HTML
	
    public String[] beforeViewText;
	//view strings that should appear before the view text
    public String[] viewText;
	//view text.  NOTE: viewText is set to an empty string when a new process occurs
	
    public String[] afterViewText;
	//view strings that should appear after the view text
	
    public long m_endOfExecutionTime = 0;

 //**FILE VIEW**
  	public InputStream[] viewFilesIS;
  	public InputStream[] viewFilesIS2;
  	
  	//**FILE VIEW ADDITIONAL**
  	public InputStream[] addToViewFilesIS;
  	public InputStream[] addToViewFilesIS2;

  	public InputStream[] execISout;//holds stdout of external process
    public InputStream[] execISerr;//holds stderr of external process
    /**
     * execute stores the monitor thread in this slot and nulls it after joining; the repeated null
     * and isAlive checks before join rely on that.
     */
    Thread[] m_thread;//waits for the external process and updates the views
    /**
     * execute sets this slot only after the process finished without a cancel, and clears it both
     * before starting the monitor and after the joins.
     */
    public Process[] m_procArr;//holds one Process reference for each executable run
    

    /**
     * Declares one input and two output ports through the superclass and sets the defaults used
     * until settings are loaded: no column chosen, maxViolations 0 and SMILES for both outputs.
     * Every per-view array is sized 1 and every additional-view array 0.
     */
    protected REOSFilterNodeModel() {
        super(
        	1,//one input port
        	2//two output ports: matching and non matching structures
        );
        m_columnName1 = "";
        m_fn_columnName1 = "";
        m_titleColumnName = "";
        m_fn_titleColumnName = "";
        // A default of 0 puts -maxVio 0 on the command line unless the field is blanked.
        m_maxViolations = "0";
        // With SMILES as the default on both ports, a fresh node reports a Smiles and a Title
        // column on each output.
        m_matchOutputType = "Smiles";
        m_nonMatchOutputType = "Smiles";
        viewShouldLogOnError=new boolean[1];
        viewTextIsHTML=new boolean[1];
        beforeViewText=new String[1];  
        viewText=new String[1];
        afterViewText=new String[1];    
        // Loop bound 1 is the view count. The strings start empty rather than null, although
        // saveInternals also maps null text to an empty string.
        for (int i=0;i<1;i++) {
        	beforeViewText[i]="";
        	viewText[i]="";
        	afterViewText[i]="";
        	viewTextIsHTML[i]=viewShouldLogOnError[i]=false;
        }


     //**FILE VIEW**
    	viewFilesIS = new InputStream[1];
     	viewFilesIS2 = new InputStream[1];

     	//**FILE VIEW ADDITIONAL**
     	addToViewFilesIS = new InputStream[0];
     	addToViewFilesIS2 = new InputStream[0];
    	
        execISout=new InputStream[1];//holds stdout of external process
        execISerr=new InputStream[1];//holds stderr of external process
        m_thread=new Thread[1];
        m_thread[0] = null;
        m_procArr =new Process[1];
        m_procArr[0] = null;
        
        // Last step of construction; until here thisObj is null, so no thread or helper that uses
        // it may start earlier.
        thisObj=this;
    }

    /**
     * execute: this is the execution code.
     * {@inheritDoc}
     */
    protected BufferedDataTable[] execute(
    		final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
            // One map per output port, but only index 0 is filled and given to the input writer.
            // It maps the structure column name to the index of the title column and stays empty
            // unless the input is SMILES and the title column exists.
            HashMap[] smilesColToMolCol=new HashMap[2];
            for (int i=0;i<2;i++) {
                smilesColToMolCol[i]=new HashMap();
            }
            String newline = MAEFileUtils.newline;
            // Inherited list of job ids; emptied so a rerun does not wait on ids left from an
            // earlier execution.
            allJobIdsToWaitFor.removeAllElements();

            // Every temp file created in this run is added here. The files are deleted only when
            // the delete.temp preference is true, on success, on cancel, or on the error paths
            // that call releaseTempResources.
            Vector<File> allTempFiles = new Vector<File>();
            // Readers opened on the result files; clearReaders closes them on cancel, through
            // releaseTempResources on several error paths, and after the tables are built.
            Vector<Reader> allTempReaders = new Vector<Reader>();

            // Checked before any status field or view is touched, so a license failure leaves the
            // views showing the previous run.
            if (!DraralinUIPlugin.getHasLicense()) {
            	throw new Exception("License is not correctly set");
            }
        	// Directory from the temp.dir preference. It holds the input file, both result files
        	// and any sh script, and it is the working directory of the command, which is why only
        	// bare file names go on the command line.
        	String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        	File tmpDirF = new File(tmpDirStrF);
			if (!tmpDirF.exists() || !tmpDirF.isDirectory()) {
				throw new Exception("Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
			}
            // Each run starts with empty view text and the HTML flag cleared; viewShouldLogOnError
            // keeps the values set in the constructor.
            for (int voNum=0;voNum<1;voNum++) {
            	beforeViewText[voNum]="";
            	viewText[voNum]="";
            	afterViewText[voNum]="";
            	viewTextIsHTML[voNum]=false;
            }
            	
            // Install root read from the environment. When it is absent the node is put into the
            // error state and the views are notified before the FileNotFoundException leaves
            // execute.
            String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
            if (draralinVarTMP == null) {
                FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
                m_isComplete=m_isCanceled=m_isRunning=false;
                m_isError=true;
                m_status = "Error";
                notifyViews(this);
                throw e;
            }
            // The trailing separator lets the utilities path be appended directly to the root.
            String draralinVar=draralinVarTMP+MAEFileUtils.separator;
                
            // handle potential additional input types
            boolean m_input1IsSmiles=inData!=null&&inData[0]!=null&&inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName1)!=null&&inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class);
            // For SMILES input the title column index is recorded. A title column that cannot be
            // found gives -1 and adds nothing; configure reports that case as an invalid setting
            // before execute runs.
            if (m_input1IsSmiles) {
                int colIndx=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
                if (colIndx>=0) {
                	smilesColToMolCol[0].put(thisObj.m_columnName1, new Integer(colIndx));
                }
            }

            // Per-port command flag and file extension, left empty when the format setting matches
            // none of the three values.
            String output1Prefix = "";
            String output1Ext = "";
            String output2Prefix = "";
            String output2Ext = "";
                
            boolean output1MAE = false;
            boolean output1SD = false;
            boolean output1SMI = false;
            boolean output2MAE = false;
            boolean output2SD = false;
            boolean output2SMI = false;
                
            // Maps the match format to its output flag, file extension and parse flag, e.g. Sd
            // gives -osd, .sdf and output1SD. An unrecognised value leaves flag and extension
            // empty and all three parse flags false.
            if (m_matchOutputType.equals("Maestro")) {
               output1Prefix = "-omae";
               output1Ext = ".mae";     
               output1MAE = true;
            } else if (m_matchOutputType.equals("Sd")) {
               output1Prefix = "-osd";
               output1Ext = ".sdf";
               output1SD = true;
            } else if (m_matchOutputType.equals("Smiles")) {
               output1Prefix = "-osmi";
               output1Ext = ".smi";
               output1SMI = true;
            }
            // The non-match port uses the same formats with flags ending in 2, e.g. Smiles gives
            // -osmi2 and .smi.
            if (m_nonMatchOutputType.equals("Maestro")) {
               output2Prefix = "-omae2";
               output2Ext = ".mae";     
               output2MAE = true;
            } else if (m_nonMatchOutputType.equals("Sd")) {
               output2Prefix = "-osd2";
               output2Ext = ".sdf";
               output2SD = true;
            } else if (m_nonMatchOutputType.equals("Smiles")) {
               output2Prefix = "-osmi2";
               output2Ext = ".smi";     
               output2SMI = true;
            }

            // Copies under m_ names; the rest of execute reads only these copies.
            String m_output1Prefix = output1Prefix;
            String m_output1Ext = output1Ext;
            String m_output2Prefix = output2Prefix;
            String m_output2Ext = output2Ext;
                
            boolean m_output1MAE = output1MAE;
            boolean m_output1SD = output1SD;
            boolean m_output1SMI = output1SMI;
            boolean m_output2MAE = output2MAE;
            boolean m_output2SD = output2SD;
            boolean m_output2SMI = output2SMI;

            // createTempFile reserves a unique name in the temp directory and the file is deleted
            // right away. After the run, the existence of each name then shows whether the command
            // wrote that output.
            File m_output1FileName_FILE = File.createTempFile("REOSFilter_out_",output1Ext,tmpDirF);
            File m_output2FileName_FILE = File.createTempFile("REOSFilter_out_",output2Ext,tmpDirF);
            m_output1FileName_FILE.delete();
            m_output2FileName_FILE.delete();
            allTempFiles.add(m_output1FileName_FILE);
            allTempFiles.add(m_output2FileName_FILE);

            // Only the bare name goes on the command line. It resolves against the temp directory
            // because the process runs there, and the reading code rebuilds the full path as
            // tmpDir, separator and name.
            String m_output1FileName = m_output1FileName_FILE.getName();
            String m_output2FileName = m_output2FileName_FILE.getName();

            String tmpDirStr =tmpDirStrF;
    		File tmpDir = tmpDirF;
                
            // Stored in the inherited field for the helpers that use m_exec, and set back to null
            // at the end of a successful run.
            m_exec=exec;
            String[] cmdlines = new String[1];

            // Per-port row error flags. hasAllErrors starts true and turns false at the first
            // added row whose hasErrorsForLine is false; hasErrors turns true at the first flagged
            // row.
            boolean[] hasErrors=new boolean[2];
            boolean[] hasAllErrors=new boolean[2];
            boolean[] hasErrorsForLine=new boolean[2];
            for (int i=0;i<2;i++) {
                hasErrors[i]=false;
                hasAllErrors[i]=true;
                hasErrorsForLine[i]=false;
            }
                
            int procIdx = 0;
            int threadIdx=0;
            int cmdIdx=0;

            // Clears the per-process and per-view slots from any earlier run before the command is
            // built; the additional-view loop has bound 0.
            for (procIdx=0;procIdx<1;procIdx++) {
                procs[procIdx] = null;
            }
            for (threadIdx=0;threadIdx<1;threadIdx++) {
                viewStreamFromExec[threadIdx] = 0;
                viewStream[threadIdx] = 0;
                viewIsStream[threadIdx] = false;
                viewFiles[threadIdx] = null;
            }
            for (cmdIdx=0;cmdIdx<0;cmdIdx++) {
                addToViewStreamFromExec[cmdIdx] = 0;
                addToViewStream[cmdIdx] = 0;
                addToViewStreamViewNumber[cmdIdx] = 0;
                addToViewFiles[cmdIdx] = null;
                addToViewIsStream[cmdIdx] = false;
            } 
            cmdIdx = 0;
		   	// Start of the single command line: the utilities executable under the install root,
		   	// with -no2DCoord. Every later piece brings its own spaces, so runs of blanks appear
		   	// between arguments.
		   	cmdlines[0] = draralinVar+"utilities"+MAEFileUtils.separator+"canvasSearch  "+" -no2DCoord ";

            // An unknown column name gives -1 and falls back to column 0, whatever that column's
            // type.
            int columnIndex_0_1=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
            if (columnIndex_0_1<0) columnIndex_0_1=0;
            // The first matching type in this order decides the input flag and extension, e.g. a
            // SMILES column gives -ismi and .smi. A type that matches none leaves both empty, so
            // the temp file has no extension and no input flag precedes its name.
            DataType dt_0 = inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_1).getType();
            String m_columnName1_postString_0_1 = "";
            String m_columnName1_preString_0_1 = "";
            if (dt_0.isCompatible(MaestroValue.class)) {
                m_columnName1_preString_0_1 = "-imae";
                m_columnName1_postString_0_1 = ".mae";
            } else if (dt_0.isCompatible(SmilesValue.class)) {
                m_columnName1_preString_0_1 = "-ismi";
                m_columnName1_postString_0_1 = ".smi";
            } else if (dt_0.isCompatible(SdfValue.class)) {
                m_columnName1_preString_0_1 = "-isd";
                m_columnName1_postString_0_1 = ".sd";
            } else if (dt_0.isCompatible(FingerPrintValue.class)) {
                m_columnName1_preString_0_1 = "-ifp";
                m_columnName1_postString_0_1 = ".fp";
            } else if (dt_0.isCompatible(CanvasMatrixValue.class)) {
                m_columnName1_preString_0_1 = "-im";
                m_columnName1_postString_0_1 = ".mat";
            } else if (dt_0.isCompatible(Mol2Value.class)) {
                m_columnName1_preString_0_1 = "-imol2";
                m_columnName1_postString_0_1 = ".mol2";
            } else if (dt_0.isCompatible(PdbValue.class)) {
                m_columnName1_preString_0_1 = "-ipdb";
                m_columnName1_postString_0_1 = ".pdb";
            }
			File m_columnName1_FILE_0_1 = null;
            String columnName1_tmp_0_1 = "";
            HashMap<String,String> keyToTitle= null;
            // Unlike the output names, this file is kept and filled. deleteOnExit also marks it
            // for removal when the JVM exits, apart from the delete.temp cleanup.
            m_columnName1_FILE_0_1 = File.createTempFile("REOSFilter_in_",m_columnName1_postString_0_1,tmpDir);
            m_columnName1_FILE_0_1.deleteOnExit();                                	
            allTempFiles.add(m_columnName1_FILE_0_1);
            columnName1_tmp_0_1 = m_columnName1_FILE_0_1.getName();
            long prevTime_columnName1 = System.currentTimeMillis();
            logger.info("Preparing input file '" + m_columnName1_FILE_0_1.getAbsolutePath()+"'");
            keyToTitle = new HashMap<String,String>();
            // Writes the chosen column to the temp file and fills keyToTitle. The parsing below
            // looks up each title read back from the outputs in this map and writes the mapped
            // title into the cell.
            MAEFileUtils.writeTypeToFileFromColumn(m_columnName1_FILE_0_1, inData[0], columnIndex_0_1, keyToTitle, true, m_exec,smilesColToMolCol[0],thisObj.m_columnName1);
            logger.info("Finished preparing file time " + (System.currentTimeMillis()-prevTime_columnName1)/(double)1000 + " seconds");
            // A blank temp name is replaced by the prefix, five random ASCII characters and the
            // input extension.
            if (columnName1_tmp_0_1.trim().length()==0) columnName1_tmp_0_1 = "REOSFilter_in_"+MAEFileUtils.randomAsciiString(5)+m_columnName1_postString_0_1;
            m_fn_columnName1=columnName1_tmp_0_1;
            // Example with defaults and a SMILES column, blanks collapsed:
            // root/utilities/canvasSearch -no2DCoord -ismi REOSFilter_in_1.smi -filter -reos
            // -maxVio 0 -osmi REOSFilter_out_2.smi -osmi2 REOSFilter_out_3.smi.
            cmdlines[0] += " " + m_columnName1_preString_0_1 + " "  + m_fn_columnName1 + "  " ;
		    // -filter and -reos are fixed; only the input flag, maxViolations and the two output
		    // formats vary between runs.
		    cmdlines[0] += " -filter ";
            cmdlines[0] += " -reos ";
			// A non-blank value is inserted as typed. configure accepts only a blank value or an integer
			// of at least 0.
			if (m_maxViolations.trim().length()>0) cmdlines[0] += " -maxVio " + m_maxViolations + " ";
			// Each output flag is followed by its bare file name; with an empty flag only the name
			// is appended.
			cmdlines[0] += " "+m_output1Prefix+" "+m_output1FileName;
			cmdlines[0] += " "+m_output2Prefix+" "+m_output2FileName;

            BufferedDataTable[] finData=inData;
            // One-slot array so the anonymous thread can hand back an IOException through an
            // effectively final local; execute rethrows it only after both threads are joined.
            final IOException[] execError = new IOException[1];
            // Launch thread: builds the platform command, starts the process, stores it in
            // procs[0] for the view helpers and blocks until the process exits.
            Thread execThread=new Thread() {
                  public void run() {
                      try {
                    	  Process proc = null;
       			   		  int m_rowNumber = 1;
                          long prevTime_0 = System.currentTimeMillis();
                          logger.info(getDateString()+": Running cmdline[0]='="+cmdlines[0]+"'");
                          // One element holding the whole command string. Each Windows branch
                          // below rewrites or replaces this last element and keeps the array
                          // length at 1.
                          String[] execArr_0 = new String[]{cmdlines[0]};
 		            if (MAEFileUtils.isWindows) {
     	                if (useWinRun[0]) {
   		            		  // When the command contains the text run followed by a space,
   		            		  // everything up to and including it is dropped, e.g. a run b c
   		            		  // becomes b c, before it is passed to winrun.bat.
   		            		  if (execArr_0[execArr_0.length-1].indexOf("run ")>=0) {
 			            		  execArr_0[execArr_0.length-1] = execArr_0[execArr_0.length-1].substring(
 			            				  execArr_0[execArr_0.length-1].indexOf("run ")+4);
	    		              }
   		            		  // The helper scripts are copied into the scripts directory only if
   		            		  // they are not already there, then invoked from
   		            		  // DRARALIN_KNIME_SCRIPTS.
   		            		  MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
   		            		  MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
    		            	  // The wrapper path is built from the scripts environment variable
    		            	  // and wrapped in single quotes, followed by the rest of the command.
    		            	  execArr_0 = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"winrun.bat' "+execArr_0[execArr_0.length-1]};
     	                } else if (useWinNothing[0]) {
  			            	  execArr_0[execArr_0.length-1] = execArr_0[execArr_0.length-1];
  			            	  execArr_0 = new String[]{execArr_0[execArr_0.length-1]};
     	                } else if (useWinSh[0]) {
     	                	// Writes the command, with file names converted by
     	                	// MAEFileUtils.convertFileName, into a temp .sh file and runs it as sh
     	                	// with the quoted script path; the script joins allTempFiles for
     	                	// cleanup.
     	                	File inFile2 = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
                			allTempFiles.add(inFile2);
                			FileWriter fw = new FileWriter(inFile2);
				            fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]));
                            fw.close();
			                execArr_0[execArr_0.length-1] = "sh \""+inFile2.getAbsolutePath() + "\"";		            	  
     	                } else {
	   		            	//execute automatically converting file names
		            		execArr_0[execArr_0.length-1] = MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]);
		   		            MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
		            	    execArr_0 = new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+MAEFileUtils.separator+"run.bat' "+execArr_0[execArr_0.length-1]};
		                }
		                // Logs the final command string as it will be launched.
		                logger.info("WINDOWS: '"+execArr_0[execArr_0.length-1]+"'");
	                }
	                // Every branch above leaves exactly one element, so MAEFileUtils.exec receives
	                // the whole string with tmpDir as working directory; the Runtime.exec array
	                // form is reached only by a longer array.
	                if (execArr_0.length==1) {
	            	    proc = MAEFileUtils.exec(execArr_0[0],null,tmpDir);
	                } else {
	            	    proc = Runtime.getRuntime().exec(execArr_0, null,tmpDir);
	                }
                            // Published before waitFor so that clearProc, reloadProc and the
                            // monitor helper can reach the running process while it runs.
                            procs[0]=proc;
						   	// Blocks until the process exits. Its exit value is not read; success
						   	// is judged later by which output files exist.
						   	proc.waitFor();
						   	// After a cancel the thread ends without logging the time or setting
						   	// m_procArr[0].
						   	if (m_isCanceled) { 
						   		return;
						   	}
	                        logger.info("Completed time " + (System.currentTimeMillis()-prevTime_0)/(double)1000 + " seconds");
						   	m_procArr[0]=proc;                       		

                      } catch (IOException ioe) {
                          // Launch and wait errors are kept and rethrown after the joins.
                          ioe.printStackTrace();
                          execError[0] = ioe;
                      } catch (InterruptedException ie) {
                          // An interrupted wait is printed but not stored in execError, so it does
                          // not by itself make execute fail.
                          ie.printStackTrace();
                      }
                  }
              };
              //stream the output of the executable to the view
              viewIsStream[0] = true;
		   	  // View 0 reads stream kind 2 from executable 0. The view text and all view input
		   	  // streams are reset below, before the process starts, so no earlier output is shown.
		   	  viewStream[0] = 2;
              viewStreamFromExec[0]=0;
              for (int k=0;k<1;k++) {
                  viewText[k]="";
              }
              for (int k=0;k<1;k++) {
                  viewFilesIS[k] = null;
                  viewFilesIS2[k] = null;
              }
              for (int k=0;k<0;k++) {
                  addToViewFilesIS[k] = null;
                  addToViewFilesIS2[k] = null;
              }
           	  // The running state is published and the views notified before the launch thread
           	  // starts, so an open view shows Running... for the whole run.
           	  m_isComplete=m_isCanceled=m_isError=false;
        	  m_isRunning=true;
           	  m_status = "Running...";
        	  notifyViews(this);
		   	  // The launch thread starts first. m_stopThread[0] is cleared after that and before
		   	  // the monitor thread is created, and the monitor receives both the flag and
		   	  // execThread.
		   	  execThread.start();
           	  m_stopThread[0] = false;
              // Monitor thread: MAEFileUtils.waitForExecThreadAndUpdateViews gets execThread, the
              // process arrays, every view array and thisObj, because this inside the anonymous
              // class is the thread.
              m_thread[0]=new Thread() {
        			public void run() {
                       	MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj,m_stopThread,m_thread,tmpDir);
					}
			  };
        	  // Cleared after execThread has started; the launch thread sets the slot again only
        	  // after a finished, uncanceled wait.
        	  m_procArr[0] = null;
			  m_thread[0].start();

			  try {
				  execThread.join();//must wait else problems reading in files when still running
			  } catch (Throwable ex) {}
			  // The monitor is joined too so the view text is complete before the final refresh;
			  // the slot is then nulled so later isAlive checks skip joining.
			  if (m_thread[0]!=null)
				  m_thread[0].join();
			  m_thread[0] = null;
			  m_procArr[0] = null;
			  // Final pass over all view arrays after both threads have ended, so the views hold
			  // the full process output before any result parsing.
			  MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

			  // The cancel flag may have been set while the command ran. Cleanup runs in the same
			  // order as releaseTempResources, then the inherited beforeCanceledException hook
			  // runs before the exception is thrown.
			  if (m_isCanceled) {//cancel detected
				  MAEFileUtils.clearReaders(allTempReaders);
				  MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
			      if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				      //now lastly delete the temporary files
			       	  logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
			       	  // Deletes every file in the temp directory whose name starts with the input
			       	  // file name minus its extension, e.g. REOSFilter_in_7.sd gives the prefix
			       	  // REOSFilter_in_7.
			       	  MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
			       	  MAEFileUtils.clearFiles(allTempFiles);
			      }
			      beforeCanceledException();
				  throw new Exception("Canceled");
			  }
			  // A launch or wait failure stored by the launch thread is rethrown unchanged, after
			  // releaseTempResources and an ERROR status.
			  if (execError[0] != null) {
				  releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				  setStatus(Status.ERROR);
				  throw execError[0];
			  }
	
			  // This fails only when both result files are absent. The Exception thrown inside is
			  // caught by the catch below, which sets the error state again and throws the same
			  // message, as it does for any other exception raised by the check.
			  try {
			      if ((!new File(tmpDir+MAEFileUtils.separator+m_output1FileName).exists() && !new File(tmpDir+MAEFileUtils.separator+m_output2FileName).exists())) {//resulting files do not exist
					   m_isComplete=m_isCanceled=m_isRunning=false;
					   m_isError=true;
				       m_status = "Error";
			      	   JobHostManager.checkScriptsVariable(logger);
					   if (m_thread[0] != null && m_thread[0].isAlive()) {
						   m_thread[0].join();
					   }
			     	   notifyViews(this);
				       MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			       	   throw new Exception("Output files '"+m_output1FileName+"' and '"+m_output2FileName+"' not found");
			      }
			  } catch (Exception ex) {
		      	  JobHostManager.checkScriptsVariable(logger);
			   	  m_isComplete=m_isCanceled=m_isRunning=false;
			   	  m_isError=true;
			      m_status = "Error";
				  if (m_thread[0] != null && m_thread[0].isAlive()) {
					  m_thread[0].join();
				  }
				  notifyViews(this);
			      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				  throw new Exception("Output files '"+m_output1FileName+"' and '"+m_output2FileName+"' not found");
			  }

        	  //create an empty output file if one of the two outputs is missing
              if (!new File(tmpDir+MAEFileUtils.separator+m_output1FileName).exists())
              {
                  File out_file1 = new File(tmpDir+MAEFileUtils.separator+m_output1FileName);
                  out_file1.createNewFile();
              } else if (!new File(tmpDir+MAEFileUtils.separator+m_output2FileName).exists())
              {
                  File out_file1 = new File(tmpDir+MAEFileUtils.separator+m_output2FileName);
               	  out_file1.createNewFile();
              }
			  // Per-port flag passed to populateOutputDataTables; set for an MAE port, whose spec
			  // is rebuilt after parsing.
			  boolean[] redoDataTableSpec=new boolean[2];
			  BufferedDataTable[] outputBT=new BufferedDataTable[2];
			  // Column creators per port. Their order is the cell order of each row: CT for MAE,
			  // Sdf for SD, or Smiles then Title for SMILES, the same lists configure builds.
			  Vector[] dataColumnSpecCreators=new Vector[2];
			  for (int i=0;i<2;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();
			  DataColumnSpecCreator dcsc=null;
				   
			  int dcscMae1Place=-1;
			  boolean finished_0_1=false;
		      if (m_output1MAE) {
      			  try {
                	  // Repeats the existence check for the match file when it is parsed as MAE;
                	  // the throw inside is caught and rethrown with the same message.
                	  if (!new File(tmpDir+MAEFileUtils.separator+m_output1FileName).exists()) {//resulting file does not exist
                   		  m_isComplete=m_isCanceled=m_isRunning=false;
                   		  m_isError=true;
		      		      m_status = "Error";
			      		  JobHostManager.checkScriptsVariable(logger);
						  if (m_thread[0] != null && m_thread[0].isAlive()) {
							  m_thread[0].join();
					      }
        			      notifyViews(this);
			      		  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                   		  throw new Exception("Output file '"+m_output1FileName+"' not found");
                	  }
				  } catch (Exception ex) {
		      		  JobHostManager.checkScriptsVariable(logger);
		       		  m_isComplete=m_isCanceled=m_isRunning=false;
		       		  m_isError=true;
		      		  m_status = "Error";
					  if (m_thread[0] != null && m_thread[0].isAlive()) {
						  m_thread[0].join();
					  }
        			  notifyViews(this);
			      	  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
		       		  throw new Exception("Output file '"+m_output1FileName+"' not found");
				  }
				   
				  redoDataTableSpec[0]=true;
				  // The CT creator's position is remembered so that, once all structures are read,
				  // it can be swapped for one carrying the ct_fields property.
				  dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				  DataColumnSpecCreator dcscMae1=dcsc;
				  dcscMae1Place=dataColumnSpecCreators[0].size();		
				  dataColumnSpecCreators[0].add(dcsc);
			  }
				   
			  int dcscSd1Place=-1;
			  boolean finished_0_2=false;
			  if (m_output1SD) {
               	  dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
              }
			  // SMILES output gets two columns, filled from the first two whitespace-separated
			  // tokens of each result line.
			  if (m_output1SMI) {
               	  dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           		  dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
              }

			  int dcscMae2Place=-1;
			  boolean finished_1_1=false;
		      // Same check for the non-match file as MAE, recording the CT position for the second
		      // port.
		      if (m_output2MAE) {
      			  try {
                	  if (!new File(tmpDir+MAEFileUtils.separator+m_output2FileName).exists()) {//resulting file does not exist
                   		  m_isComplete=m_isCanceled=m_isRunning=false;
                   		  m_isError=true;
		      		      m_status = "Error";
			      		  JobHostManager.checkScriptsVariable(logger);
						  if (m_thread[0] != null && m_thread[0].isAlive()) {
							  m_thread[0].join();
					      }
        			      notifyViews(this);
			      		  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                   		  throw new Exception("Output file '"+m_output2FileName+"' not found");
                	  }
				  } catch (Exception ex) {
		      		  JobHostManager.checkScriptsVariable(logger);
		       		  m_isComplete=m_isCanceled=m_isRunning=false;
		       		  m_isError=true;
		      		  m_status = "Error";
					  if (m_thread[0] != null && m_thread[0].isAlive()) {
						  m_thread[0].join();
					  }
        			  notifyViews(this);
			      	  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
		       		  throw new Exception("Output file '"+m_output2FileName+"' not found");
				  }
				   
				  redoDataTableSpec[1]=true;
				  dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
				  DataColumnSpecCreator dcscMae2=dcsc;
				  dcscMae2Place=dataColumnSpecCreators[1].size();		
				  dataColumnSpecCreators[1].add(dcsc);
			  }
				   
			  int dcscSd2Place=-1;
			  HashSet<String> oldDCSC_params=new HashSet<String>();
			  boolean finished_1_2=false;
			  if (m_output2SD) {
               	  dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
              }
			  if (m_output2SMI) {
               	  dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           		  dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
              }

			  BufferedDataContainer[] bdc=new BufferedDataContainer[2];
			  DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[2][];
			  // Creates one container per port and fills allColumnSpecs from the creators; the
			  // SMILES parsing indexes allColumnSpecs by the current cell count.
			  MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
              int rowID=0;
              int colID=0;
              long prevTime_OUTPUT_0 = System.currentTimeMillis();
              logger.info("Preparing output");
                   
              BufferedReader br_0_1 = null;
              File f_0_1 = null;
        	  if (m_output1MAE) {
        		  try {
        			  // The File is captured in f_0_1 inside the constructor call. An open failure
        			  // joins the monitor, reports progress 1.0 and rethrows without changing the
        			  // status fields.
        			  br_0_1 = new BufferedReader(new FileReader(f_0_1 = new File(tmpDir+MAEFileUtils.separator+m_output1FileName)));
                      allTempReaders.add(br_0_1);
        		  } catch (Exception ex) {//exception occurred
               		  if (m_thread[0] != null && m_thread[0].isAlive()) {
   						  m_thread[0].join();
   				      }
        		      exec.setProgress(1.0,"Error parsing input");
				      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
        		      throw ex;
        		  }
    		  }
        	  Iterator allCts_0_1 = null;
        	  if (m_output1MAE) {
        		  // Iterator over the CT blocks of the MAE result; each element is cast to String
        		  // below, one CT per element.
        		  allCts_0_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,br_0_1,f_0_1,true,true,1,100000);
        	  }
        	  BufferedReader br_0_2 = null;
        	  File f_0_2 = null;
        	  // SD results are opened the same way; an open failure takes the same join, progress
        	  // and rethrow path.
        	  if (m_output1SD) {
				  try {
	        		  br_0_2 = new BufferedReader(new FileReader(f_0_2 = new File(tmpDir+MAEFileUtils.separator+m_output1FileName)));
					  allTempReaders.add(br_0_2);
		          } catch (Exception ex) {//exception occurred
               		  if (m_thread[0] != null && m_thread[0].isAlive()) {
   						  m_thread[0].join();
   				      }
        		      exec.setProgress(1.0,"Error parsing input");
				      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
        		      throw ex;
        		  }
			  }
	          Iterator allCts_0_2 = null;
	          if (m_output1SD) {
		          allCts_0_2 = MAEFileUtils.parseBufferReaderForSDFIterator(exec,br_0_2,f_0_2,true,true,1,100000);
		      }
			  BufferedReader br_0_3 = null;
			  ByteCountingStream bcs_0_3 = null;
			  // SMILES results are read line by line through a ByteCountingStream; an absent file
			  // here sets the error state and throws.
			  if (m_output1SMI) {
				  File f_0_3 = new File(tmpDir + MAEFileUtils.separator+m_output1FileName);
				  if (!f_0_3.exists()) {
		              JobHostManager.checkScriptsVariable(logger);
				  	  m_isComplete=m_isCanceled=m_isRunning=false;
				  	  m_isError=true;
				  	  m_status = "Error";
					  if (m_thread[0] != null && m_thread[0].isAlive()) {
						  m_thread[0].join();
					  }
			      	  notifyViews(this);
			      	  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			      	  throw new Exception("Output file '"+m_output1FileName+"' not found");
				  }
		   		  bcs_0_3 = new ByteCountingStream(new FileInputStream(f_0_3));
				  br_0_3 = new BufferedReader(new InputStreamReader(bcs_0_3));
                  allTempReaders.add(br_0_3);
		      }
			  // Look-ahead carry: when the grouping loop reads a CT with a different title, that
			  // CT and its title wait here and start the next row.
			  String lastCtID_0_1 = null;
			  String lastmatch_row_key_0_1 = null;
			  boolean continueToNextRow_0=true;
			  boolean anyOutput_0=false; 
			  rowID=0;
			  colID=0;
			  // ---------------------------- Going row by row over the first output
			  RowIterator rowIterator_for_key_0=null;
			  // Fallback keys generated in this pass, e.g. Row0 and Row1; a row uses one only when
			  // no title was found for it.
			  HashSet<String> allRowKeys_0= new HashSet<String>();
              if (inData.length>0) {
                  rowIterator_for_key_0=inData[0].iterator();
              }
			  HashSet<String> allProps_0_1=new HashSet<String>();
			  // One output row per pass, ending when the reader for the chosen format runs out;
			  // for MAE several consecutive CTs may share one row.
			  while (true) {	
				  if (!continueToNextRow_0) break; //reached end
				  // Cleared at the top of each pass, so the error summaries below reflect single
				  // rows.
				  hasErrorsForLine[0]=false;
				  DataRow dataRow_for_key_0 = (rowIterator_for_key_0!=null&&rowIterator_for_key_0.hasNext())?rowIterator_for_key_0.next():null;
				  RowKey rk = null;
				  // Fallback key from the running row counter, e.g. the third added row gets Row2;
				  // the while loop advances the counter while the key is already taken.
				  rk = new RowKey("Row"+rowID);
				  while (allRowKeys_0.contains(rk.toString())) {
					  rk = new RowKey("Row"+rowID);
					  rowID++;
				  }
				  allRowKeys_0.add(rk.toString());
				  Vector allDataCells = new Vector();
				  String prevTit=null;
                  String match_row_key_0_1_OUTPUT = null;

				  if (m_output1MAE) {
					  // Output ends only when the iterator is empty and no carried CT is waiting,
					  // so a carried CT still yields one more row.
					  if (!allCts_0_1.hasNext() && (lastCtID_0_1==null)) {
					   	  continueToNextRow_0=false;
					  } else {
					   	  String cellStr = "";
        				  String cellStrORIG = "";
					   	  String title="";
        				  // Starts the row with the carried CT and carried title, then clears the
        				  // carry.
        				  if (lastCtID_0_1 != null) {
        					  cellStr = lastCtID_0_1;
        					  cellStrORIG = lastCtID_0_1;
						   	  title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
            				  match_row_key_0_1_OUTPUT = lastmatch_row_key_0_1;
							  // A title found in keyToTitle is written back into the CT: an empty
							  // mapped title becomes a pair of double quotes so the CT keeps a
							  // title value, any other mapped title replaces it.
							  if ((prevTit=keyToTitle.get(title))!=null) {
								  if (prevTit.trim().length()==0) {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
								  }
							  }
	           				  lastCtID_0_1 = null;
        					  lastmatch_row_key_0_1 = null;        							
        				  } else {
        					  // No carry: the next CT from the iterator starts the row and its
        					  // title becomes the row key.
        					  cellStrORIG = cellStr = (String)allCts_0_1.next();
						   	  title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
            				  match_row_key_0_1_OUTPUT = title;
							  if ((prevTit=keyToTitle.get(title))!=null) {
								  if (prevTit.trim().length()==0) {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
								  }
							  }
        				  }
        				  //append following structures with the same title to this row
					   	  while (title!=null && allCts_0_1.hasNext()) {
	        				  String nextCellStr = (String)allCts_0_1.next();
						   	  String nextCellStrORIG = nextCellStr;
	        				  String prevTit2 = null;
	        				  String nextTitle=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr);
						   	  if ((prevTit2=keyToTitle.get(nextTitle))!=null) {
								  if (prevTit2.trim().length()==0) {
								   	  nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,prevTit2);
								  }
							  }
						   	  if (nextTitle != null) {
        						  String titleStripped = MAEFileUtils.stripTitleDelimiter(nextTitle);		
	        					  // The row key compared here is the first CT's title as read, or
	        					  // the carried title, while the following title is stripped
	        					  // first.
	        					  if (match_row_key_0_1_OUTPUT.equals(titleStripped)) {
									  cellStr += nextCellStr;
	           						  lastCtID_0_1 = null;        							
        							  lastmatch_row_key_0_1 = null;
	        					  } else {
	           						  lastCtID_0_1=nextCellStrORIG;
        							  lastmatch_row_key_0_1=nextTitle;
        							  break;
	        					  }
						   	  } else {
	           					  lastCtID_0_1 = null;
	           					  lastmatch_row_key_0_1 = null;
        						  break;
						   	  }
					   	  }
					   	  // Collects every property name seen in any CT of this port into
					   	  // allProps_0_1 for the ct_fields list.
					   	  MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps_0_1,m_exec,logger,tmpDirF,allTempFiles);
					   	  allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
					  }
					  // At the end of the MAE data, rebuilds the CT column spec with a ct_fields
					  // property: the collected names joined by tabs, then # atoms and # bonds,
					  // e.g. names p and q give p, q, # atoms and # bonds separated by tabs, with
					  // names in HashSet order.
					  if (!continueToNextRow_0 && dcscMae1Place >= 0) {
						  Iterator<String> it = allProps_0_1.iterator();
						  String ctFieldsString = "";
						  while (it.hasNext()) {
							  ctFieldsString+=it.next()+"\t";
						  }
						  ctFieldsString += "# atoms" + "\t";
						  ctFieldsString += "# bonds";
						  Hashtable<String, String> props = new Hashtable<String, String>();
						  props.put("ct_fields", ctFieldsString);
						  dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
						  dcsc.setProperties(new DataColumnProperties(props));
						  dataColumnSpecCreators[0].remove(dcscMae1Place);
						  dataColumnSpecCreators[0].insertElementAt(dcsc, dcscMae1Place);
						  redoDataTableSpec[0]=true;
					  }
				  }

                  // SD results give one record per row with no grouping; its title becomes the row
                  // key and is restored through keyToTitle like the MAE titles.
                  if (m_output1SD) {
				   	  if (allCts_0_2.hasNext()) {
					   	  Object cellStr = allCts_0_2.next();
						  String title=MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr);
            			  match_row_key_0_1_OUTPUT = title;
						  String prevTit3 = null;
						  if ((prevTit3=keyToTitle.get(title))!=null) {
							  if (prevTit3.trim().length()==0) {
								  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,"\"\"");//ensures there is a string there
							  } else {
								  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,prevTit3);
							  }
						  }
					   	  allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
				   	  } else {
				   		  continueToNextRow_0=false;
				   	  }
			      }
			      // A SMILES line is split on tabs and spaces and its tokens fill the port's
			      // columns from the current cell count onward; a failed or absent line closes the
			      // reader and ends the port.
			      if (m_output1SMI) {
				      String dataLine_0_3 = "";
				      boolean readDataLine_0_3 = false;
				      try {
		   				  dataLine_0_3 = br_0_3.readLine();
						  readDataLine_0_3=dataLine_0_3!=null;
				      } catch (Exception ex_RD) {
					      readDataLine_0_3=false;
				      }
		   	   		  if (!readDataLine_0_3) {
					   	  if (br_0_3!=null) try { br_0_3.close();} catch (Exception ex) {}//the reader may already be closed
		   	   			  continueToNextRow_0=false;
		   	   		  } else {
                          ArrayList<String> tokens = NodeUtils.splitLine(dataLine_0_3, "\t ");
		   	   		      int numTokens = tokens.size();
		   	   		      int colIdx=allDataCells.size();
		   	   		      int tokenIndex = 0;
                          // Example: the line CCO m1 gives a Smiles cell CCO and a Title cell,
                          // with m1 as the row key and the title that m1 maps to in keyToTitle as
                          // text. Absent tokens give missing cells and extra tokens are ignored.
                          while (continueToNextRow_0 && colIdx<dataColumnSpecCreators[0].size()) {
		   	   		          DataColumnSpec dcs=allColumnSpecs[0][allDataCells.size()];
		   	   		          DataType dType=dcs.getType();
		   	   		          String colName = dcs.getName();
		   	   			      if (tokenIndex<numTokens) {
		   	   				      String token = tokens.get(tokenIndex);
			   	   		          try {
			   	   		        	  if (token.isEmpty()) {
			   	   		        		  allDataCells.add(DataType.getMissingCell());
			   	   		        	  } else {
			   	   		        		  // A token wrapped in double quotes loses one quote at
			   	   		        		  // each end before it is converted.
			   	   		        		  token = token.replaceAll("^\"|\"$", "");//strip surrounding quotes
			   	   		        		  if (colName.equals("Title")) {
			   	   		        			  match_row_key_0_1_OUTPUT = token;
			   	   		        			  String actualTitle = keyToTitle.get(token);
			   	   		        			  if (actualTitle != null) {
			   	   		        				  token = actualTitle;
			   	   		        			  }
			   	   		        		  }
			   	   		        		  allDataCells.add(MAEFileUtils.createInstanceWithType(dType,token));
			   	   		        	  }
			                          anyOutput_0=true;
			   	   		          } catch (Exception ex) {
		                              // A dash in a double column becomes NaN. Any other
		                              // conversion failure joins the monitor, logs the views,
		                              // releases temp resources and fails with ERROR status.
		                              if (dType.isCompatible(DoubleValue.class) && token!=null && token.equals("-")) {//accounts for NaN denoted with '-'
		                     	          allDataCells.add(new DoubleCell(Double.NaN));
		                              } else {
					      		          if (m_thread[0] != null && m_thread[0].isAlive()) {
										      m_thread[0].join();
					   	                  }
				      		              MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				      		              releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				      		              setStatus(Status.ERROR);
		                        	      throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct from output");
		                              }
		   	   		              }
		   	   			      } else {
		   	   			    	  allDataCells.add(DataType.getMissingCell());
		   	   			      }
		   	   		          colIdx++;
		   	   		          tokenIndex++;
				          }
		   	   	      }
                  }
                  anyOutput_0=true;

        		  // Cancel is checked once per row, after the row's cells are read and before it
        		  // is added, so a cancel never adds the current row.
        		  boolean isCan = false;
				  try {
				   	  exec.checkCanceled();
				   	  isCan = false;
				  } catch (CanceledExecutionException canC) {
				   	  isCan = true;
				  }
				  if (isCan) {
				      m_isRunning=false;
				      m_status = "Canceled";
				      m_isCanceled = true;
				      notifyViews(this);
				      releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			     	  beforeCanceledException();
				      throw new Exception("Canceled");
				  }

                  // The end-of-data break comes after the cancel check, so the last pass adds no
                  // row.
                  if (!continueToNextRow_0) break;//reached end
                  anyOutput_0=true;
				  DataCell[] dc = new DataCell[allDataCells.size()];
				  int q = 0;		                    		
				  for (Enumeration en = allDataCells.elements();en.hasMoreElements();) {
				   	  dc[q] = (DataCell)en.nextElement();
				   	  q++;
				  }
				  // The output title is the row key, with the generated key as fallback. Row keys
				  // must be unique within a KNIME table, and only consecutive MAE structures with
				  // the same title are merged into one row.
				  String row_key = match_row_key_0_1_OUTPUT;
				  if (match_row_key_0_1_OUTPUT == null) row_key = rk.toString();

		          DataRow row = new DefaultRow(row_key,dc);
				  bdc[0].addRowToTable(row);
				  rowID++;
				  if (hasErrorsForLine[0]) hasErrors[0]=true;
				  // hasAllErrors stays true only while every added row has had a line error.
				  if (hasAllErrors[0] && !hasErrorsForLine[0]) hasAllErrors[0]=false;
              }

              // Error state when no output was marked for the match port; like the other failure
              // paths it joins the monitor before notifying and logging the views.
              if (!anyOutput_0) {
			      JobHostManager.checkScriptsVariable(logger);
                  m_isComplete=m_isCanceled=m_isRunning=false;
                  m_isError=true;
				  m_status = "Error";
				  if (m_thread[0] != null && m_thread[0].isAlive()) {
					  m_thread[0].join();
				  }
        		  notifyViews(this);
			      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                  throw new Exception("Output files not found.");
              }
                   
              logger.info("Finished preparing output: time " + (System.currentTimeMillis()-prevTime_OUTPUT_0)/(double)1000 + " seconds");

              // The non-match file is read the same way into the second container, with its own
              // carry, property set and row keys, counting rows from 0 again and sharing
              // keyToTitle with the match port.
              long prevTime_OUTPUT_1 = System.currentTimeMillis();
              logger.info("Preparing output");

              BufferedReader br_1_1 = null;
              File f_1_1 = null;
        	  if (m_output2MAE) {
        		  try {
        			  br_1_1 = new BufferedReader(new FileReader(f_1_1 = new File(tmpDir+MAEFileUtils.separator+m_output2FileName)));
                      allTempReaders.add(br_1_1);
        		  } catch (Exception ex) {//exception occurred
               		  if (m_thread[0] != null && m_thread[0].isAlive()) {
   						  m_thread[0].join();
   				      }
        		      exec.setProgress(1.0,"Error parsing input");
				      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
        		      throw ex;
        		  }
    		  }
        	  Iterator allCts_1_1 = null;
        	  if (m_output2MAE) {
        		  // Iterator over the CTs of the non-match MAE file, read with the same arguments
        		  // as the match file.
        		  allCts_1_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,br_1_1,f_1_1,true,true,1,100000);
        	  }
        	  BufferedReader br_1_2 = null;
        	  File f_1_2 = null;
        	  if (m_output2SD) {
				  try {
	        		  br_1_2 = new BufferedReader(new FileReader(f_1_2 = new File(tmpDir+MAEFileUtils.separator+m_output2FileName)));
					  allTempReaders.add(br_1_2);
		          } catch (Exception ex) {//exception occurred
               		  if (m_thread[0] != null && m_thread[0].isAlive()) {
   						  m_thread[0].join();
   				      }
        		      exec.setProgress(1.0,"Error parsing input");
				      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
        		      throw ex;
        		  }
			  }
	          Iterator allCts_1_2 = null;
	          if (m_output2SD) {
		          allCts_1_2 = MAEFileUtils.parseBufferReaderForSDFIterator(exec,br_1_2,f_1_2,true,true,1,100000);
		      }
			  BufferedReader br_1_3 = null;
			  ByteCountingStream bcs_1_3 = null;
			  if (m_output2SMI) {
				  File f_1_3 = new File(tmpDir + MAEFileUtils.separator+m_output2FileName);
				  if (!f_1_3.exists()) {
		              JobHostManager.checkScriptsVariable(logger);
				  	  m_isComplete=m_isCanceled=m_isRunning=false;
				  	  m_isError=true;
				  	  m_status = "Error";
					  if (m_thread[0] != null && m_thread[0].isAlive()) {
						  m_thread[0].join();
					  }
			      	  notifyViews(this);
			      	  MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
			      	  throw new Exception("Output file '"+m_output2FileName+"' not found");
				  }
		   		  bcs_1_3 = new ByteCountingStream(new FileInputStream(f_1_3));
				  br_1_3 = new BufferedReader(new InputStreamReader(bcs_1_3));
                  allTempReaders.add(br_1_3);
		      }
			  // Carry for the second port, independent of the match port's carry.
			  String lastCtID_1_1 = null;
			  String lastmatch_row_key_1_1 = null;
			  boolean continueToNextRow_1=true;
			  boolean anyOutput_1=false; 
			  rowID=0;
			  colID=0;
			  // ---------------------------- Going row by row over the second output
			  RowIterator rowIterator_for_key_1=null;
			  HashSet<String> allRowKeys_1= new HashSet<String>();
              if (inData.length>0) {
                  rowIterator_for_key_1=inData[0].iterator();
              }
			  HashSet<String> allProps_1_1=new HashSet<String>();
			  while (true) {	
				  if (!continueToNextRow_1) break; //reached end
				  hasErrorsForLine[1]=false;
				  DataRow dataRow_for_key_1 = (rowIterator_for_key_1!=null&&rowIterator_for_key_1.hasNext())?rowIterator_for_key_1.next():null;
				  RowKey rk = null;
				  rk = new RowKey("Row"+rowID);
				  while (allRowKeys_1.contains(rk.toString())) {
					  rk = new RowKey("Row"+rowID);
					  rowID++;
				  }
				  allRowKeys_1.add(rk.toString());
				  Vector allDataCells = new Vector();
				  String prevTit=null;
                  String match_row_key_1_1_OUTPUT = null;

				  if (m_output2MAE) {
					  if (!allCts_1_1.hasNext() && (lastCtID_1_1==null)) {
					   	  continueToNextRow_1=false;
					  } else {
					   	  String cellStr = "";
        				  String cellStrORIG = "";
					   	  String title="";
        				  if (lastCtID_1_1 != null) {
        					  cellStr = lastCtID_1_1;
        					  cellStrORIG = lastCtID_1_1;
						   	  title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
            				  match_row_key_1_1_OUTPUT = lastmatch_row_key_1_1;
							  if ((prevTit=keyToTitle.get(title))!=null) {
								  if (prevTit.trim().length()==0) {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
								  }
							  }
	           				  lastCtID_1_1 = null;
        					  lastmatch_row_key_1_1 = null;        							
        				  } else {
        					  cellStrORIG = cellStr = (String)allCts_1_1.next();
						   	  title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
            				  match_row_key_1_1_OUTPUT = title;
							  if ((prevTit=keyToTitle.get(title))!=null) {
								  if (prevTit.trim().length()==0) {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
								  }
							  }
        				  }
        				  //append following structures with the same title to this row
					   	  while (title!=null && allCts_1_1.hasNext()) {
	        				  String nextCellStr = (String)allCts_1_1.next();
						   	  String nextCellStrORIG = nextCellStr;
	        				  String prevTit2 = null;
	        				  String nextTitle=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr);
						   	  if ((prevTit2=keyToTitle.get(nextTitle))!=null) {
								  if (prevTit2.trim().length()==0) {
								   	  nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,"\"\"");//ensures there is a string there
								  } else {
								   	  nextCellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,prevTit2);
								  }
							  }
						   	  if (nextTitle != null) {
        						  String titleStripped = MAEFileUtils.stripTitleDelimiter(nextTitle);		
	        					  if (match_row_key_1_1_OUTPUT.equals(titleStripped)) {
									  cellStr += nextCellStr;
	           						  lastCtID_1_1 = null;        							
        							  lastmatch_row_key_1_1 = null;
	        					  } else {
	           						  lastCtID_1_1=nextCellStrORIG;
        							  lastmatch_row_key_1_1=nextTitle;
        							  break;
	        					  }
						   	  } else {
	           					  lastCtID_1_1 = null;
	           					  lastmatch_row_key_1_1 = null;
        						  break;
						   	  }
					   	  }
					   	  MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps_1_1,m_exec,logger,tmpDirF,allTempFiles);
					   	  allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
					  }
					  // Rebuilds the second port's CT spec with its own ct_fields from
					  // allProps_1_1.
					  if (!continueToNextRow_1 && dcscMae2Place >= 0) {
						  Iterator<String> it = allProps_1_1.iterator();
						  String ctFieldsString = "";
						  while (it.hasNext()) {
							  ctFieldsString+=it.next()+"\t";
						  }
						  ctFieldsString += "# atoms" + "\t";
						  ctFieldsString += "# bonds";
						  Hashtable<String, String> props = new Hashtable<String, String>();
						  props.put("ct_fields", ctFieldsString);
						  dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
						  dcsc.setProperties(new DataColumnProperties(props));
						  dataColumnSpecCreators[1].remove(dcscMae2Place);
						  dataColumnSpecCreators[1].insertElementAt(dcsc, dcscMae2Place);
						  redoDataTableSpec[1]=true;
					  }
				  }

                  if (m_output2SD) {
				   	  if (allCts_1_2.hasNext()) {
					   	  Object cellStr = allCts_1_2.next();
						  String title=MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr);
            			  match_row_key_1_1_OUTPUT = title;
						  String prevTit3 = null;
						  if ((prevTit3=keyToTitle.get(title))!=null) {
							  if (prevTit3.trim().length()==0) {
								  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,"\"\"");//ensures there is a string there
							  } else {
								  cellStr = MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,prevTit3);
							  }
						  }
					   	  allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
				   	  } else {
				   		  continueToNextRow_1=false;
				   	  }
			      }
			      if (m_output2SMI) {
				      String dataLine_1_3 = "";
				      boolean readDataLine_1_3 = false;
				      try {
		   				  dataLine_1_3 = br_1_3.readLine();
						  readDataLine_1_3=dataLine_1_3!=null;
				      } catch (Exception ex_RD) {
					      readDataLine_1_3=false;
				      }
		   	   		  if (!readDataLine_1_3) {
					   	  if (br_1_3!=null) try { br_1_3.close();} catch (Exception ex) {}//the reader may already be closed
		   	   			  continueToNextRow_1=false;
		   	   		  } else {
                          // Tokens fill the second port's columns, typed by allColumnSpecs[1].
                          ArrayList<String> tokens = NodeUtils.splitLine(dataLine_1_3, "\t ");
		   	   		      int numTokens = tokens.size();
		   	   		      int colIdx=allDataCells.size();
		   	   		      int tokenIndex = 0;
                          while (continueToNextRow_1 && colIdx<dataColumnSpecCreators[1].size()) {
		   	   		          DataColumnSpec dcs=allColumnSpecs[1][allDataCells.size()];
		   	   		          DataType dType=dcs.getType();
		   	   		          String colName = dcs.getName();
		   	   			      if (tokenIndex<numTokens) {
		   	   				      String token = tokens.get(tokenIndex);
			   	   		          try {
			   	   		        	  if (token.isEmpty()) {
			   	   		        		  allDataCells.add(DataType.getMissingCell());
			   	   		        	  } else {
			   	   		        		  token = token.replaceAll("^\"|\"$", "");//strip surrounding quotes
			   	   		        		  if (colName.equals("Title")) {
			   	   		        			  match_row_key_1_1_OUTPUT = token;
			   	   		        			  String actualTitle = keyToTitle.get(token);
			   	   		        			  if (actualTitle != null) {
			   	   		        				  token = actualTitle;
			   	   		        			  }
			   	   		        		  }
			   	   		        		  allDataCells.add(MAEFileUtils.createInstanceWithType(dType,token));
			   	   		        	  }
			                          anyOutput_0=true;
			   	   		          } catch (Exception ex) {
		                              if (dType.isCompatible(DoubleValue.class) && token!=null && token.equals("-")) {//accounts for NaN denoted with '-'
		                     	          allDataCells.add(new DoubleCell(Double.NaN));
		                              } else {
					      		          if (m_thread[0] != null && m_thread[0].isAlive()) {
										      m_thread[0].join();
					   	                  }
				      		              MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				      		              releaseTempResources(allTempReaders, allTempFiles, tmpDir);
				      		              setStatus(Status.ERROR);
		                        	      throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct from output");
		                              }
		   	   		              }
		   	   			      } else {
		   	   			    	  allDataCells.add(DataType.getMissingCell());
		   	   			      }
		   	   		          colIdx++;
		   	   		          tokenIndex++;
				          }
		   	   	      }
                  }
                  anyOutput_1=true;

        		  boolean isCan = false;
				  try {
				   	  exec.checkCanceled();
				   	  isCan = false;
				  } catch (CanceledExecutionException canC) {
				   	  isCan = true;
				  }
				  if (isCan) {
				      m_isRunning=false;
				      m_status = "Canceled";
				      m_isCanceled = true;
				      notifyViews(this);
				      releaseTempResources(allTempReaders, allTempFiles, tmpDir);
			     	  beforeCanceledException();
				      throw new Exception("Canceled");
				  }

                  if (!continueToNextRow_1) break;//reached end
                  anyOutput_1=true;
				  DataCell[] dc = new DataCell[allDataCells.size()];
				  int q = 0;		                    		
				  for (Enumeration en = allDataCells.elements();en.hasMoreElements();) {
				   	  dc[q] = (DataCell)en.nextElement();
				   	  q++;
				  }
				  // Keys only have to be unique within this second table, so a key may repeat one
				  // used in the first.
				  String row_key = match_row_key_1_1_OUTPUT;
				  if (match_row_key_1_1_OUTPUT == null) row_key = rk.toString();

		          DataRow row = new DefaultRow(row_key,dc);
				  bdc[1].addRowToTable(row);
				  rowID++;
				  if (hasErrorsForLine[1]) hasErrors[1]=true;
				  if (hasAllErrors[1] && !hasErrorsForLine[1]) hasAllErrors[1]=false;
              }

              if (!anyOutput_1) {
			      JobHostManager.checkScriptsVariable(logger);
                  m_isComplete=m_isCanceled=m_isRunning=false;
                  m_isError=true;
				  m_status = "Error";
				  if (m_thread[0] != null && m_thread[0].isAlive()) {
					  m_thread[0].join();
				  }
        		  notifyViews(this);
			      MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
                  throw new Exception("Output files not found.");
              }

              logger.info("Finished preparing output: time " + (System.currentTimeMillis()-prevTime_OUTPUT_1)/(double)1000 + " seconds");

			  //populate data tables with actual data
			  MAEFileUtils.populateOutputDataTables(outputBT,bdc,redoDataTableSpec,allColumnSpecs,dataColumnSpecCreators,exec);
			  // The success path closes readers and view streams just as the cancel and error
			  // paths do.
			  MAEFileUtils.clearReaders(allTempReaders);
			  MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
				   
			  // With delete.temp false the input file, both result files and any sh script stay in
			  // the temp directory.
			  if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
				  //now lastly delete the temporary files
			      logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
			      MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
			      MAEFileUtils.clearFiles(allTempFiles);
			  }
			  exec.setProgress(1.0,"Finished");
				   
     		  // Final state published before returning; m_exec is dropped and the end time kept in
     		  // m_endOfExecutionTime.
     		  m_isRunning=false;
			  m_status = "Finished";
			  m_isComplete=true;
			  notifyViews(this);
			  m_exec=null;
			  m_endOfExecutionTime=System.currentTimeMillis();
			  return outputBT;
    }

    /** 
     * {@inheritDoc}
     */
    protected void reset() {
    }

    /**
     * Cleanup used by the parse-time cancel and several error paths: closes readers, then view
     * streams, then deletes temp files only when delete.temp is set; status fields are left to the
     * caller.
     */
    private void releaseTempResources(Vector<Reader> readers, Vector<File> files, File tmpDir) {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
            MAEFileUtils.clearFiles(files);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Every problem is collected first and reported together, joined by the word and, e.g.
        // problems A and B give the message A and B.
        Vector<String> invalidSettingsStrings = new Vector<String>();
       	// A blank value skips the check; 0 and 5 pass, -1 and abc fail, and a value with spaces
       	// around it passes the blank test but fails Integer.valueOf, so a padded 3 is rejected.
       	if (m_maxViolations.trim().length()>0) {
              try {
                	int maxVio = Integer.valueOf(m_maxViolations);
                	if (maxVio<0) {
                        	invalidSettingsStrings.add("Maximum number of violations allowed parameter not set properly, string='"+m_maxViolations+"'");
                	}
              } catch (Exception ex) {
                       	invalidSettingsStrings.add("Maximum number of violations allowed parameter not set properly, string='"+m_maxViolations+"'");
              }
       	}

        boolean output1MAE = false;
        boolean output1SD = false;
        boolean output1SMI = false;
        boolean output2MAE = false;
        boolean output2SD = false;
        boolean output2SMI = false;
        
       // Same format mapping as execute, used here only to choose the columns of each output spec.
       if (m_matchOutputType.equals("Maestro")) {
          output1MAE = true;
       } else if (m_matchOutputType.equals("Sd")) {
          output1SD = true;
       } else if (m_matchOutputType.equals("Smiles")) {
          output1SMI = true;
       }
       if (m_nonMatchOutputType.equals("Maestro")) {
          output2MAE = true;
       } else if (m_nonMatchOutputType.equals("Sd")) {
          output2SD = true;
       } else if (m_nonMatchOutputType.equals("Smiles")) {
          output2SMI = true;
       }

        boolean m_output1MAE = output1MAE;
        boolean m_output1SD = output1SD;
        boolean m_output1SMI = output1SMI;
        boolean m_output2MAE = output2MAE;
        boolean m_output2SD = output2SD;
        boolean m_output2SMI = output2SMI;

    	// A saved name absent from the current input is dropped, then a blank or null name is
    	// replaced by the first MAE, SMILES or SD compatible column, e.g. with a string column
    	// followed by a SMILES column the SMILES column is picked. The choice is written into
    	// m_columnName1 itself.
    	if (inSpecs !=null&&inSpecs[0]!=null&&m_columnName1 != null && inSpecs[0].getColumnSpec(m_columnName1) == null) {//column no longer exists in the input
    		m_columnName1 = null;
    	}
    	if (m_columnName1==null||m_columnName1.trim().length()==0) {//column not set
    		for (int i=0;i<inSpecs[0].getNumColumns();i++) {
    			DataType dt = inSpecs[0].getColumnSpec(i).getType();
    			if (dt.isCompatible(MaestroValue.class) || 
    				dt.isCompatible(SmilesValue.class)
    				|| dt.isCompatible(SdfValue.class)
    					) {
    				m_columnName1 = inSpecs[0].getColumnSpec(i).getName();
    				break;
    			}
    		}
    	}
            // Still no name means no compatible column; a name that exists but has another type is
            // reported with the same message.
            if (m_columnName1==null||m_columnName1.trim().length()==0) {
              invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
            } else if (inSpecs==null||inSpecs[0]==null||inSpecs[0].getColumnSpec(m_columnName1)==null||
            	(!(inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class)||inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(SmilesValue.class)|| inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(SdfValue.class)
            			))) {
              invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
            }

        // handle potential additional input types
    	boolean m_inputIsSmiles=inSpecs!=null&&inSpecs[0]!=null&&thisObj.m_columnName1!=null&&inSpecs[0].getColumnSpec(thisObj.m_columnName1)!=null&&inSpecs[0].getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class);
	   	// SMILES input requires a title column present in the input; otherwise one more message is
	   	// added.
	   	if (m_inputIsSmiles) {
	            int colIndx=inSpecs[0].findColumnIndex(thisObj.m_titleColumnName);
	            if (colIndx<0) {
        			invalidSettingsStrings.add("Input is smiles, but column containing titles for the molecules is not selected");
	            }
    	}

            Vector[] dataColumnSpecCreators=new Vector[2];
            for (int i=0;i<2;i++) dataColumnSpecCreators[i]=new Vector<DataColumnSpecCreator>();

                    DataColumnSpecCreator dcsc=null;
                	// Both branches add the same creators in the same order as execute does before
                	// parsing, so the specs configure reports match the row layout.
                	if (inSpecs.length==0) {
				      		if (m_output1MAE) {
                			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
               	}
				      		if (m_output1SD) {
               			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
               	}
				      		if (m_output1SMI) {
               			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           				dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
               	}
				      		if (m_output2MAE) {
                			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
               	}
				      		if (m_output2SD) {
               			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
               	}
				      		if (m_output2SMI) {
               			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           				dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
               	}
                	} else {//inSpecs.length!=0
						      		if (m_output1MAE) {
			                 			dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
               						}
							      		if (m_output1SD) {
			                			dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
               						}
							      		if (m_output1SMI) {
			                			dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           												dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
               						}
							      		if (m_output2MAE) {
			                 			dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
               						}
							      		if (m_output2SD) {
			                			dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("Sdf", DataType.getType(SdfCell.class)));
               						}
							      		if (m_output2SMI) {
			                			dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles", DataType.getType(SmilesCell.class)));
           												dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title", DataType.getType(StringCell.class)));		               		
               						}
                        	}
            
			   			// Throws once with all messages, so the returned specs are produced only
			   			// for fully valid settings.
			   			if (!invalidSettingsStrings.isEmpty()) {
			   				String invString = "";
			   				for (Enumeration en = invalidSettingsStrings.elements();en.hasMoreElements();) {
			   					String iS = (String)en.nextElement();
			   					if (en.hasMoreElements()) {
			   						invString += (iS+" and ");
			   					} else {
			   						invString += (iS);
			   					}
			   				}
			   				throw new InvalidSettingsException(invString);
			   			} else {
			   				// A port whose format setting matched nothing has no creators and
			   				// keeps a null spec.
			   				DataTableSpec[] dts=new DataTableSpec[2];
			   				for (int i=0;i<2;i++) {
			   					if (dataColumnSpecCreators[i].size()>0) {
			   					DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];
			   					int j=0;
			   					for (Enumeration en=dataColumnSpecCreators[i].elements();en.hasMoreElements();j++) {
			   						dcsc=(DataColumnSpecCreator)en.nextElement();
			   						allDataColumnSpecsForTable[j]=dcsc.createSpec();
			   					}
			   					dts[i]=new DataTableSpec(allDataColumnSpecsForTable);
			   					}
			   				}
			   				
			               	return dts;
			   			}
    }
    
    /**
     * {@inheritDoc}
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// The settings are stored as strings; maxViolations is not parsed here.
    	settings.addString(CFG_COLUMN_NAME_1, m_columnName1);
    	settings.addString(CFG_TITLE_COLUMN_NAME, m_titleColumnName);
    	settings.addString(CFG_MAX_VIOLATIONS, m_maxViolations);
    	settings.addString(CFG_MATCH_OUTPUT_TYPE, m_matchOutputType);
    	settings.addString(CFG_NON_MATCH_OUTPUT_TYPE, m_nonMatchOutputType);
        // The plugin version from the bundle's Bundle-Version header is saved only so that loading
        // can log when settings came from a different version.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
    }

    /**
     * {@inheritDoc}
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
       
        // A missing version key leaves the empty string; the comparison below only logs, and any
        // failure in it is ignored.
        String loadedVersionString = "";
        try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) {}
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        if (loadedVersionString == null || loadedVersionString.toString().trim().length()==0) {
        	logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        } else if (!(currentVersionString.equals(loadedVersionString))) {
        	logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        }
		} catch (Exception ex) {
			//go along with the loaded settings
		}
		
	   // The two column names are optional: a missing key keeps the current value, such as the
	   // blank constructor default.
	   try {
	   		m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
			} catch (Exception ex) {
	   		//go along with preset settings
			}     
	   try {
	   		m_titleColumnName = settings.getString(CFG_TITLE_COLUMN_NAME);
			} catch (Exception ex) {
	   		//go along with preset settings
			}     
	   		// These three are required; a missing key throws InvalidSettingsException and stops
	   		// loading, leaving the column names already read in place.
	   		m_maxViolations = settings.getString(CFG_MAX_VIOLATIONS);
	   		m_matchOutputType = settings.getString(CFG_MATCH_OUTPUT_TYPE);
	   		m_nonMatchOutputType = settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);

     	// View text and status are read in order inside one try; the first missing key stops the
     	// rest, so fields read before it keep the loaded values and the others keep their current
     	// values.
     	try {
        	for (int viewNum=0;viewNum<1;viewNum++) {
              viewText[viewNum] = settings.getString("view_"+viewNum);
              beforeViewText[viewNum] = settings.getString("bview_"+viewNum);
              afterViewText[viewNum] = settings.getString("aview_"+viewNum);
              viewTextIsHTML[viewNum] = settings.getBoolean("hview_"+viewNum);
        	}
            m_status = settings.getString("status_setting");
            m_isRunning = settings.getBoolean("isrunning_setting");
            m_isCanceled = settings.getBoolean("iscanceled_setting");
            m_isComplete = settings.getBoolean("iscomplete_setting");
            m_isError = settings.getBoolean("iserror_setting");
        } catch (InvalidSettingsException ex) {
            // keep default settings
        }
          
    }

    /**
     * {@inheritDoc}
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Checks only what loadValidatedSettingsFrom needs: the column names may be absent, the
        // other three keys must exist, and no value is parsed, so a non-numeric maxViolations
        // passes here and is caught by configure.
        String loadedVersionString = "";
        try { loadedVersionString = settings.getString("draralin_plugin_version"); } catch (Exception ex) {}
        try {
        	String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        if (loadedVersionString == null || loadedVersionString.toString().trim().length()==0) {
        	logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
        } else if (!(currentVersionString.equals(loadedVersionString))) {
        	logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
        }
		} catch (Exception ex) {
			//go along with the loaded settings
		}
		 try {
			 settings.getString(CFG_COLUMN_NAME_1);
           }
           catch(Exception ex) {
          	//go along with preset settings
          }
		 try {
			 settings.getString(CFG_TITLE_COLUMN_NAME);
           }
           catch(Exception ex) {
          	//go along with preset settings
          }
		 settings.getString(CFG_MAX_VIOLATIONS);
		 settings.getString(CFG_MATCH_OUTPUT_TYPE);
		 settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);
    }

    /**
     * {@inheritDoc}
     */
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    	// Restores status and view text from internalData.xml when it exists; without the file the
    	// fields keep their current values. An InvalidSettingsException, e.g. from a missing key,
    	// is rethrown as an IOException carrying it as cause.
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
        			// One sub-config per view, view_0 for the single view, with the keys view,
        			// bview, aview and hview as saveInternals writes them.
        			for (int viewNum=0;viewNum<1;viewNum++) {
        		               Config subConfig = config.getConfig("view_"+viewNum);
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
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {

	   // Writes the status fields and each view's text under the same keys loadInternals reads.
	   NodeSettings config = new NodeSettings("REOSFilter_internal");
           config.addString("status_setting", m_status);
           config.addBoolean("isrunning_setting", m_isRunning);
           config.addBoolean("iscanceled_setting", m_isCanceled);
           config.addBoolean("iscomplete_setting", m_isComplete);
           config.addBoolean("iserror_setting", m_isError);
		   for (int viewNum=0;viewNum<1;viewNum++) {
		               Config subConfig = config.addConfig("view_"+viewNum);
		               if (viewText[viewNum] != null) {
		               // Char 12 is the form feed; it is stripped from the field itself before
		               // saving, so the live view text changes too.
		               viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12),"");//remove form feed characters
		               subConfig.addString("view", viewText[viewNum]);
		               } else {
		               subConfig.addString("view", "");  
		               }
                               subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
		               if (beforeViewText[viewNum] != null) {
		               subConfig.addString("bview", beforeViewText[viewNum]);
		               	} else {
		               	subConfig.addString("bview", "");
		               	}
		               if (afterViewText[viewNum] != null) {
		               subConfig.addString("aview", afterViewText[viewNum]);
		               	} else {
		               	subConfig.addString("aview", "");
		               	}
		   }
	               NodeSettings settings = config;
	               // Same file name that loadInternals looks for in the node's internal directory.
	               File f = new File(nodeInternDir,"internalData.xml");
                       FileOutputStream fos = new FileOutputStream(f);
	               settings.saveToXML(fos);
    }

}
