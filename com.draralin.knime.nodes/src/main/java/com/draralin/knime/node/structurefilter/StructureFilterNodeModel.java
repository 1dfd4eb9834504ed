/*
 * Runs an external structure-search executable over one input column and turns its two result
 * files into the node's two output tables. configure checks the settings and builds the two table
 * specs from the chosen output formats. execute writes the input column to a temp file and builds
 * the command line. It then runs the tool on a worker thread while a monitor thread feeds the
 * node's single view, and finally parses each result file, row by row, into its own output table.
 * The view text, stream and status fields are shared by execute, both threads, the MAEFileUtils
 * helpers and the settings and internals save/load methods.
 */
package com.draralin.knime.node.structurefilter;

import com.draralin.knime.type.canvasmatrix.CanvasMatrixValue;
import com.draralin.knime.type.fingerprint.FingerPrintValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.ByteCountingStream;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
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
import org.knime.core.util.FileUtil;

/**
 * Node model with one input port and two output ports whose per-run state lives in one-element
 * arrays indexed by process or view number 0, so the same MAEFileUtils helpers can drive it. The
 * add-to-view arrays are created with length 0.
 */
public class StructureFilterNodeModel extends SchroNodeModel {


	/**
	 * Set to this model in the constructor so the anonymous thread classes in execute and the
	 * helpers that take the model as an argument all reach the same instance.
	 */
	StructureFilterNodeModel thisObj=null;
	static String nodeName="StructureFilter";
	/**
	 * Timestamp prefix for the command-line log entry in the worker thread; it is formatted fresh
	 * on each call, so no formatter is shared between threads.
	 */
	static String getDateString()
	{
		try
		{
			// Pattern of hour:minute:second followed by month.day.year, with a space between time
			// and date.
			SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
			return sdf.format(Calendar.getInstance().getTime());
		}
		catch (Exception ex)
		{
			// If the fixed pattern fails for any reason, the locale's default form is used
			// instead, with a short date style and a long time style.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
		}
	}
	
	//possible streams for this executable (1)
	Process[] procs = new Process[1]; 
	boolean[] useWinRun= new boolean[1]; //if true, run via winrun
	boolean[] useWinSh= new boolean[1]; //if true, run a shell script to execute the tool
	boolean[] useWinNothing=new boolean[1]; //if true, then do run by itself
	/**
	 * Set to true in the constructor for process 0 and handed to the view helpers so they know the
	 * executable's view text comes from a stream.
	 */
	boolean[] executableHasViewThatReadsFromStream=new boolean[1];
	/**
	 * Per-view stream settings, one slot per view (length 1) and zero slots for the add-to-view
	 * variants; execute fills them just before the run, and clearProc, reloadProc and the monitor
	 * thread read them.
	 */
	int[] viewStreamFromExec;
	int[] addToViewStreamFromExec;
	int[] viewStream;
	int[] addToViewStream;
	int[] addToViewStreamViewNumber;
	boolean[] viewIsStream;
	boolean[] addToViewIsStream;
	/**
	 * Per-view backing files; execute resets slot 0 to null before each run.
	 */
	File[] viewFiles;
	File[] addToViewFiles;
	
	/**
	 * Delegates to MAEFileUtils.clearProc with every view array for process procNum and repaints
	 * the views only when the helper reports that something changed.
	 */
	public void clearProc(int procNum)
	{
		boolean shouldNotify=false;
		shouldNotify=MAEFileUtils.clearProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,viewText,addToViewStream,
				addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
		if (shouldNotify) notifyViews(this);
	}
	
	/**
	 * Rebuilds the view streams for process procNum through MAEFileUtils.reloadProc; unlike
	 * clearProc it also passes the procs array and the view file and flag arrays, and it does not
	 * notify the views itself.
	 */
	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,viewStream,
				addToViewStream,addToViewFilesIS,addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
				beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
				execISout, execISerr, procs, procNum);
	}
	
	
    /**
     * Settings keys, each paired with the field it stores; saveSettingsTo,
     * loadValidatedSettingsFrom and validateSettings must use the same keys, or saved workflows
     * lose their values.
     */
    static String CFG_COLUMN_NAME_1="column_name_1";
    String m_columnName1;
    String m_fn_columnName1;
    static String CFG_TITLE_COLUMN_NAME="title_column_name";
    String m_titleColumnName;
    String m_fn_titleColumnName;
    static String CFG_FILTER_FILE="filter_file";
    /**
     * Location of the filter file; null means not set, it is saved as an empty string, and execute
     * refuses to run without it.
     */
    URL m_filterFile;
    static String CFG_DELIMITER_TYPE="delimiter_type";
    /**
     * Delimiter choice: "<tab>" (the default), "<space>" or ","; any other value leaves the
     * delimiter option off the command line.
     */
    String m_delimiter;
    static String CFG_MAX_VIOLATIONS="max_violations";
    /**
     * Kept as text so a blank value can be told apart from a number; configure rejects
     * non-integers and negatives, and execute re-parses it.
     */
    public String m_maxViolations;
    static String CFG_MATCH_OUTPUT_TYPE="match_output_type";
    /**
     * Output format names "Maestro", "Sd" or "Smiles"; each picks both the tool's output option
     * and the columns of the matching table.
     */
    String m_matchOutputType;
    static String CFG_NON_MATCH_OUTPUT_TYPE="non_match_output_type";
    String m_nonMatchOutputType;
    public static NodeLogger logger = NodeLogger.getLogger(StructureFilterNodeModel.class);

	
	
    /**
     * Per-view text pieces and flags, one entry for the single view, which execute resets before
     * each run and saveInternals/loadInternals persist.
     */
    public boolean[] viewShouldLogOnError=null;
    public boolean[] viewTextIsHTML = null;
    public String[] beforeViewText=null;
    public String[] viewText = null;
    public String[] afterViewText=null;
	/**
	 * Wall-clock milliseconds when execute last finished successfully; 0 until then.
	 */
	public long m_endOfExecutionTime=0;

    
	/**
	 * Streams the view helpers open for each view and for the process's stdout and stderr; they
	 * are closed through closeAllViewInputStreams at the end of execute or on cancel.
	 */
	public InputStream[] viewFilesIS=null;
	public InputStream[] viewFilesIS2=null;
	public InputStream[] addToViewFilesIS=null;
	public InputStream[] addToViewFilesIS2=null;
	public InputStream[] execISout = null;
	public InputStream[] execISerr = null;

    
	//monitor threads
	Thread[] m_thread;
	
	//processes of the finished executions; start as null and are set once a process has run
	public Process[] m_procArr;

	
	//constructor: always have 1 input and 2 outputs
	protected StructureFilterNodeModel() {
        super(1, 2);
        
		// useWinRun is not assigned here and keeps its default false, so after construction all
		// three Windows launch flags are false.
		useWinSh[0]=false;
		useWinNothing[0]=false;		
		executableHasViewThatReadsFromStream[0]=true;
		// Single view fed from a stream, with no add-to-view entries; the zero-length arrays make
		// every add-to-view loop below a no-op.
		viewStreamFromExec=new int[1];
		addToViewStreamFromExec=new int[0];
		viewStream=new int[1];
		addToViewStream=new int[0];
		addToViewStreamViewNumber=new int[0];
		viewIsStream= new boolean[1];
		addToViewIsStream=new boolean[0];
		viewFiles=new File[1];
		addToViewFiles=new File[0];
		// Defaults: no columns chosen, no filter file, tab delimiter, zero allowed violations and
		// SMILES for both outputs.
		m_columnName1="";
		m_fn_columnName1="";
		m_titleColumnName="";
		m_fn_titleColumnName="";
		m_filterFile=null;
		m_delimiter="<tab>";
		m_maxViolations="0";
		m_matchOutputType="Smiles";
		m_nonMatchOutputType="Smiles";	
		//initialize variables
        viewShouldLogOnError=new boolean[1];
        viewTextIsHTML = new boolean[1];
        beforeViewText=new String[1];
        viewText = new String[1];
        afterViewText= new String[1];
		m_endOfExecutionTime=0;
		
		for(int i=0;i<1;i++)
		{
			beforeViewText[i]="";
			viewText[i]="";
			afterViewText[i]="";
			viewTextIsHTML[i]=viewShouldLogOnError[i]=false;
		}
		
		// Stream arrays sized to match the view and process counts above; execute and the helpers
		// only ever use index 0.
		viewFilesIS=new InputStream[1];
		viewFilesIS2=new InputStream[1];
		addToViewFilesIS=new InputStream[0];
		addToViewFilesIS2=new InputStream[0];	
		execISout = new InputStream[1];
		execISerr = new InputStream[1];
		//Set up each thread setting to null if a thread isn't needed for this executable
		m_thread=new Thread[1];
		m_thread[0]=null;
		// Slot 0 stays null until the worker thread stores its finished process.
		m_procArr= new Process[1];
		m_procArr[0]=null;
		thisObj=this;
    }

	
    /**
     * Prepares inputs and the command line, runs the tool, then reads the two result files into
     * the two output tables. Order matters: the temp directory and DRARALIN checks come first, the
     * input file must be written before the process starts, and both threads must be joined before
     * any result file is read.
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
		// Only index 0 is filled, and only when the input column is SMILES and a title column
		// exists; the map is then passed to the input-file writer.
		HashMap[] smilesColToMolCol = new HashMap[2]; //smiles column name -> title column index
		for(int inputIdx=0;inputIdx<2;inputIdx++)
			smilesColToMolCol[inputIdx] = new HashMap();
		
		
		final String newline = MAEFileUtils.newline;
		final String separator=MAEFileUtils.separator;
		// Clears job ids left over from an earlier run of this model.
		this.allJobIdsToWaitFor.removeAllElements();
		
		// Every temp file and reader opened during the run is recorded here so the cancel, error
		// and finish paths can close and delete them together.
		final Vector<File> allTempFiles=new Vector();
		final Vector<Reader> allTempReaders=new Vector();
		// The run is refused before any file is written when the plugin reports no valid license.
		if(!DraralinUIPlugin.getHasLicense())
		{
			throw new Exception("License is not correctly set");
		}
		// All temp files go into this preference directory, and the tool also runs with it as its
		// working directory, so it must exist before anything else happens.
		final String tmpDirStrF=DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
		final File tmpDirF= new File(tmpDirStrF);
		if(!tmpDirF.exists()||!tmpDirF.isDirectory())
		{
			throw new Exception("Temporary Directory '"+tmpDirStrF+"' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
		}	
        
		
		// Blanks the single view so text from an earlier run is not shown.
		for (int j=0;j<1;j++)
	        {
	        beforeViewText[j]="";
			viewText[j] = "";
			afterViewText[j]="";
			viewTextIsHTML[j]=false;
	        }	
		// The executable's path is built under this environment variable; when it is missing, the
		// error status is pushed to the views before the exception is thrown.
		final String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");
		if(draralinVarTMP==null)
		{
			FileNotFoundException e= new FileNotFoundException ("DRARALIN variable not set");
			m_isComplete=false;
			m_isCanceled=false;
			m_isRunning=false;
			m_isError=true;
			m_status="Error";
			notifyViews(this);
			throw e;
		}
		// Trailing separator added so "utilities" can be appended directly below.
		final String draralinVar=draralinVarTMP+separator;
		
		// True only when the chosen input column exists and holds SMILES; such input needs a
		// separate title column, recorded just below.
		final boolean m_input1IsSmiles=(inData!=null&&inData[0]!=null&&inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName1)!=null&&inData[0].getDataTableSpec().getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class));
        if(m_input1IsSmiles)
        {
        	int colIndx=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_titleColumnName);
	        if(colIndx>=0)
	        {
	        	smilesColToMolCol[0].put(thisObj.m_columnName1, new Integer(colIndx));
	        }
        }
        
		
        final boolean m_true=true;
        
        // Final copies of the output options, assigned once from the block below so the anonymous
        // worker thread could capture them.
        final String m_output1Prefix;
        final String m_output1Ext;
        final String m_output2Prefix;
        final String m_output2Ext;
        final boolean m_output1MAE;
        final boolean m_output1SD;
        final boolean m_output1SMI;
        final boolean m_output2MAE;
        final boolean m_output2SD;
        final boolean m_output2SMI;
        
		{
		String output1Prefix="";
		String output1Ext="";
		String output2Prefix="";
		String output2Ext="";
		boolean output1MAE=false;
		boolean output1SD=false;
		boolean output1SMI=false;
		boolean output2MAE=false;
		boolean output2SD=false;
		boolean output2SMI=false;
		// Maps the match output format to the tool's output option and file extension: "Maestro"
		// gives -omae and .mae, "Sd" gives -osd and .sdf, "Smiles" gives -osmi and .smi. Any other
		// name leaves the option empty and all three flags false.
		if(m_matchOutputType.equals("Maestro"))
		{
			output1Prefix="-omae";
			output1Ext=".mae";
			output1MAE=true;
		}
		else
			if(m_matchOutputType.equals("Sd"))
			{
			output1Prefix="-osd";
			output1Ext=".sdf";
			output1SD=true;
			}
			else
				if(m_matchOutputType.equals("Smiles"))
				{
					output1Prefix="-osmi";
					output1Ext=".smi";
					output1SMI=true;
				}
		// Same mapping for the non-match output, with a "2" suffix on each option, for example
		// -osmi2 for "Smiles".
		if(m_nonMatchOutputType.equals("Maestro"))
		{
			output2Prefix="-omae2";
			output2Ext=".mae";
			output2MAE=true;
		}
		else
			if(m_nonMatchOutputType.equals("Sd"))
			{
			output2Prefix="-osd2";
			output2Ext=".sdf";
			output2SD=true;
			}
			else
				if(m_nonMatchOutputType.equals("Smiles"))
				{
				output2Prefix="-osmi2";
				output2Ext=".smi";
				output2SMI=true;
				}
         m_output1Prefix=output1Prefix;
         m_output1Ext=output1Ext;
         m_output2Prefix=output2Prefix;
         m_output2Ext=output2Ext;
         m_output1MAE=output1MAE;
         m_output1SD=output1SD;
         m_output1SMI=output1SMI;
         m_output2MAE=output2MAE;
         m_output2SD=output2SD;
         m_output2SMI=output2SMI;
		
        }
        
        // createTempFile reserves a unique name in tmpDirF; the file is deleted right away so that
        // its later existence shows the tool really wrote it.
        final File m_output1FileName_FILE=File.createTempFile("StructureFilter_out_",m_output1Ext,tmpDirF);
        final File m_output2FileName_FILE=File.createTempFile("StructureFilter_out_",m_output2Ext,tmpDirF);
		m_output1FileName_FILE.delete();
		m_output2FileName_FILE.delete();
		allTempFiles.add(m_output1FileName_FILE);
		allTempFiles.add(m_output2FileName_FILE);
        // Only the bare names go on the command line, which works because the tool runs with
        // tmpDir as its working directory.
        final String m_output1FileName = m_output1FileName_FILE.getName();
        final String m_output2FileName = m_output2FileName_FILE.getName();
        
		String delimiterString="";
		
		// Checked here as well as in configure, where a null file passes unchecked.
		if(m_filterFile==null)
		{
			throw new InvalidSettingsException("The smiles/smart filter file is not set");
		}
		// Converts the configured URL into a local path for the tool.
		String newFilterFile=FileUtil.getFileFromURL(m_filterFile).getAbsolutePath();

		if(m_delimiter.equals("<tab>"))
		{
			// The tab choice adds no -d option, only blank space, so the tool's own delimiter
			// default applies.
			delimiterString="  ";
		}
		else
			if(m_delimiter.equals("<space>"))
			{
				// On Windows, space-separated filter files are rewritten to a temp copy with
				// commas, so a plain "-d ," can be passed instead of a quoted space.
				if(MAEFileUtils.isWindows)
				{
					File origFilterFile=new File(newFilterFile);
					File newFilterFileF=File.createTempFile("StructureFilter_out_", ".txt", tmpDirF);
					newFilterFile=newFilterFileF.toString();
					allTempFiles.add(newFilterFileF);
					
					FileWriter fw = new FileWriter(newFilterFileF);
					BufferedReader br = null;
					try
					{
					br = new BufferedReader(new FileReader(origFilterFile));
					String line = null;
					while ((line = br.readLine()) != null)
					{						
						// StringTokenizer collapses runs of spaces and drops leading and trailing
						// ones, so the line "C1CC  name" becomes "C1CC,name".
						StringTokenizer st = new StringTokenizer(line," ");
						String newStr="";
						while(st.hasMoreElements())
						{
							newStr+=st.nextToken();
							if(st.hasMoreElements())
							{
								newStr+=",";
							}
						}
						fw.write(newStr+newline);
					}
					}
					finally
					{
						if(br!=null)br.close();
						// The writer is closed in finally, so the copy is flushed even if reading
						// the original fails.
						fw.close();
					}
					
					delimiterString="-d ,";
				}
				else
				{
					// Elsewhere the space delimiter is passed as a quoted -d argument.
					delimiterString="'-d \" \"'";
				}
			}
			else
				if(m_delimiter.equals(","))
				{
					delimiterString="-d ,";					
				}
		// The path is wrapped in single quotes on the command line, so a quote inside it would end
		// the argument early; the check runs after any temp-copy rewrite, on the path actually
		// passed.
		if(newFilterFile.indexOf('\'')>=0)
		{
			throw new InvalidSettingsException("The smiles/smart filter file path '"+newFilterFile+"' may not contain a single quote");
		}
		final String m_newFilterFile=newFilterFile;
		final String m_delimiterString=delimiterString;
		// A non-blank value is normalised through Integer.parseInt, so "03" becomes "3"; a blank
		// value is passed through unchanged. parseInt does not trim, so " 3" fails and is reported
		// as a settings error.
		String maxViolationsString=m_maxViolations;
		if(m_maxViolations.trim().length()>0)
		{
			try
			{
				maxViolationsString=String.valueOf(Integer.parseInt(m_maxViolations));
			}
			catch(NumberFormatException ex)
			{
				throw new InvalidSettingsException("Maximum number of violations allowed parameter not set properly, string='"+m_maxViolations+"'");
			}
		}
		final String m_maxViolationsString=maxViolationsString;
		final String tmpDirStr=tmpDirStrF;
		final File tmpDir=tmpDirF;
		// Stored on the model so helpers called during the run, such as the property collector,
		// can report progress and check cancellation.
		m_exec=exec;
		//local variables for the thread evaluation
		
 final String[] cmdlines=new String[1];
 		// Per-output-table error flags: hasErrorsForLine is reset for each row, hasErrors becomes
 		// true once any row has a line error, and hasAllErrors starts true and is cleared by the
 		// first row without one.
 		final boolean[] hasErrors= new boolean[2];
 		final boolean[] hasAllErrors= new boolean[2];
 		final boolean[] hasErrorsForLine= new boolean[2];


		for(int v=0;v<2;v++)
		{
			hasErrors[v]=false;
			hasAllErrors[v]=true;
			hasErrorsForLine[v]=false;
		}
 //BEFORE RUN, depending on executable
 

		for(int k=0;k<1;k++)
		{
			// The process slot is cleared so view helpers do not read streams from a previous run.
			procs[k]=null;
		}
 // Resets the per-view stream settings before they are set again for this run.
 for(int i=0;i<1;i++)
        {
        	viewStreamFromExec[i]=0;
        	viewStream[i]=0;
        	viewIsStream[i]=false;
        	viewFiles[i]=null;
        }
// The add-to-view arrays have length 0, so this body does not run.
for(int i=0;i<0;i++)
        {
addToViewStreamFromExec[i]=0;
addToViewStream[i]=0;
addToViewStreamViewNumber[i]=0;
addToViewFiles[i]=null;
addToViewIsStream[i]=false;
        }
 
 // Start of the tool command; the input, filter, violation and output options are appended below
 // in that order.
 cmdlines[0]=draralinVar+"utilities"+separator+"canvasSearch  "+" -no2DCoord ";
 
 // If the chosen column is not found, the first column is used instead.
 int columnIndex_0_1=inData[0].getDataTableSpec().findColumnIndex(thisObj.m_columnName1);
if(columnIndex_0_1<0)columnIndex_0_1=0;

 int columnName1_0_1_COLUMN_INDEX = columnIndex_0_1; 
 
// Picks the tool's input option and file extension from the column type, trying Maestro, SMILES,
// SDF, fingerprint, matrix, Mol2 and PDB in that order; the first compatible type wins, and with
// none of them the option and extension stay empty.
DataType dt_0=inData[0].getDataTableSpec().getColumnSpec(columnIndex_0_1).getType();
	        	String m_columnName1_postString_0_1="";
	        	String m_columnName1_preString_0_1="";
	        	if(dt_0.isCompatible(MaestroValue.class))
	        	{
					m_columnName1_preString_0_1="-imae";
					m_columnName1_postString_0_1=".mae";
	        	}
	        	else
	        		if(dt_0.isCompatible(SmilesValue.class))
	        		{
						m_columnName1_preString_0_1="-ismi";
						m_columnName1_postString_0_1=".smi";
	        		}
	        		else
	        			if(dt_0.isCompatible(SdfValue.class))
	        			{
							m_columnName1_preString_0_1="-isd";
							m_columnName1_postString_0_1=".sd";
	        			}
	        			else
	        				if(dt_0.isCompatible(FingerPrintValue.class))
	        				{
								m_columnName1_preString_0_1="-ifp";
								m_columnName1_postString_0_1=".fp";
	        				}
	        				else
	        					if(dt_0.isCompatible(CanvasMatrixValue.class))
	        					{
									m_columnName1_preString_0_1="-im";
									m_columnName1_postString_0_1=".mat";	        						
	        					}
	        					else
	        						if(dt_0.isCompatible(Mol2Value.class))
	        						{
	        							m_columnName1_preString_0_1="-imol2";
	    								m_columnName1_postString_0_1=".mol2";
	        						}
							else
								if(dt_0.isCompatible(PdbValue.class))
								{
									m_columnName1_preString_0_1="-ipdb";
									m_columnName1_postString_0_1=".pdb";
								}
	        	File m_columnName1_FILE_0_1=null;
	        	String columnName1_tmp_0_1="";
	        	HashMap<String,String> keyToTitle_0_1=null;
					// The input temp file keeps the chosen extension, and its name stem is later
					// used to delete every file in tmpDir that starts with it.
					m_columnName1_FILE_0_1=File.createTempFile("StructureFilter_in_",m_columnName1_postString_0_1,tmpDir);
					m_columnName1_FILE_0_1.deleteOnExit();
					allTempFiles.add(m_columnName1_FILE_0_1);
					columnName1_tmp_0_1=m_columnName1_FILE_0_1.getName();
					long prevTime_columnName1 = System.currentTimeMillis();
					logger.info("Preparing input file '"+m_columnName1_FILE_0_1.getAbsolutePath()+"'");
					keyToTitle_0_1=new HashMap();
					// Writes the column's cells in the chosen format and passes keyToTitle_0_1,
					// which the result parsing later reads to put titles back on output molecules;
					// the SMILES-to-title-column map lets SMILES rows carry their titles.
					MAEFileUtils.writeTypeToFileFromColumn(m_columnName1_FILE_0_1, inData[0], columnIndex_0_1, keyToTitle_0_1,true,m_exec,smilesColToMolCol[0],m_columnName1);
	        		logger.info("Finished preparing file time "+((System.currentTimeMillis() - prevTime_columnName1) / 1000.0)+" seconds");
	        	
	        	// Falls back to a random five-character name if the temp file name is blank.
	        	if(columnName1_tmp_0_1.trim().length()==0)
					{
						columnName1_tmp_0_1="StructureFilter_in_"+MAEFileUtils.randomAsciiString(5)+m_columnName1_postString_0_1;
					}
 // Kept in a field because the cleanup code and releaseTempResources derive the file-name stem to
 // delete from it.
 m_fn_columnName1=columnName1_tmp_0_1;
 
        // With SMILES input, comma delimiter, maxVio 2 and SMILES outputs, the finished command
        // reads like "<DRARALIN>/utilities/canvasSearch -no2DCoord -ismi StructureFilter_in_X.smi
        // -filter -file '<path>' -d , -maxVio 2 -osmi StructureFilter_out_Y.smi -osmi2
        // StructureFilter_out_Z.smi".
        cmdlines[0]+=" "+m_columnName1_preString_0_1+" "+m_fn_columnName1;

                  cmdlines[0]+=  " -filter";

                cmdlines[0]+= " -file \'"+m_newFilterFile+"\' "+m_delimiterString+" ";

                cmdlines[0]+= " -maxVio "+ m_maxViolationsString+" ";

                cmdlines[0]+= " "+m_output1Prefix+" "+m_output1FileName;

                cmdlines[0]+= " "+m_output2Prefix+" "+m_output2FileName;



  
// Final alias of the input tables, read by the result-parsing loops.
final BufferedDataTable[] finData=inData;      	
        	
        	//get the executable thread ready to go with anonymous class override
		     	final Exception[] execError=new Exception[1];
		     	// Worker thread that launches the command and blocks until the process exits;
		     	// exceptions are stored in execError instead of being thrown, because a thread
		     	// cannot pass them to execute directly.
		     	final Thread execThread= new Thread() {
					public void run() {
						try {
							Process proc = null;
							
							int m_rowNumber=1;
							long prevTime_0 = System.currentTimeMillis();
					   logger.info(getDateString()+": Running cmdline[0]='="+ cmdlines[0]+"'");
					   // The command is one string, so the Windows wrappers below always operate
					   // on the last, and only, element.
					   String execArr_0[]={cmdlines[0]};
						if(MAEFileUtils.isWindows)
						{
							if(useWinRun[0])
							{
								// For the winrun wrapper, any text up to and including "run " is
								// removed so only the tool invocation is passed to winrun.bat.
								if(execArr_0[execArr_0.length-1].indexOf("run ")>=0)
								{
									execArr_0[execArr_0.length-1]=execArr_0[execArr_0.length-1].substring(execArr_0[execArr_0.length-1].indexOf("run ")+4);
								}
								// The wrapper scripts are copied into the scripts directory named
								// by DRARALIN_KNIME_SCRIPTS if they are not already there.
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat",logger);
								MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js",logger);
								execArr_0=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+separator+"winrun.bat' "+execArr_0[execArr_0.length-1]};
							}
							else 
								if(useWinNothing[0])
								{
									//do not append anything
									execArr_0[execArr_0.length-1]=execArr_0[execArr_0.length-1];
									// Runs the command without any wrapper.
									execArr_0=new String[]{execArr_0[execArr_0.length-1]};
								}
							else
								if(useWinSh[0])
								{
									// Writes the command, with its file names converted by
									// convertFileName, into a temp .sh script and runs that script
									// through sh.
									File inFile=File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
									allTempFiles.add(inFile);
									FileWriter fw_in=new FileWriter(inFile);
									fw_in.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]));
									fw_in.close();
									execArr_0[execArr_0.length-1]="sh \""+inFile.getAbsolutePath()+ "\"";
								}
							else
							{
									// Default Windows path: with none of the three flags set, the
									// converted command is passed to run.bat.
									execArr_0[execArr_0.length-1]=MAEFileUtils.convertFileName(execArr_0[execArr_0.length-1]);
									
									MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat",logger);
									execArr_0=new String[]{"'"+MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS")+separator+"run.bat' "+execArr_0[execArr_0.length-1]};
							}
							logger.info("WINDOWS: '"+execArr_0[execArr_0.length-1]+"'");
						}		
							// A single-string command goes through MAEFileUtils.exec; an array
							// would use Runtime.exec directly. Either way the working directory is
							// tmpDir, which is what makes the bare file names valid.
							if(execArr_0.length==1)
							{
								proc = MAEFileUtils.exec(execArr_0[0],null,tmpDir);
							}
							else		
								proc = Runtime.getRuntime().exec(execArr_0,null,tmpDir);

							// Published before waitFor so the monitor thread and clearProc can
							// reach the running process and its streams.
							procs[0]=proc;
							proc.waitFor();
							// When the run was cancelled while waiting, the process is not
							// recorded as finished.
							if(m_isCanceled)
							{
								return;
							}
							 logger.info("Completed time "+((System.currentTimeMillis() - prevTime_0) / 1000.0)+" seconds");
							// Stored only after a normal exit; the monitor helper receives
							// m_procArr.
							m_procArr[0]=proc;              
						} catch (IOException ioe) {
							ioe.printStackTrace();
							execError[0]=ioe;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
							execError[0]=ie;
						}

					}
		     	};
        

 			// View 0 is set to read from stream 2 of process 0; these values are read by the
 			// MAEFileUtils view helpers.
 			viewIsStream[0]=true;
 			viewStream[0]=2;
 			viewStreamFromExec[0]=0;

            for (int j=0;j<1;j++)
            {
				 viewText[j] = "";
            }
            for (int j=0;j<1;j++)
            {
            	viewFilesIS[j]=null;
            	viewFilesIS2[j]=null;

            }
            for (int j=0;j<0;j++)
            {
            	addToViewFilesIS[j]=null;
            	addToViewFilesIS2[j]=null;
            }
            
            
            
            
            
        	// Status is switched to running and shown before the worker starts, so the view never
        	// shows an earlier run's status during this one.
        	m_isComplete=false;
        	m_isRunning=true;
        	m_isCanceled=false;
        	m_isError=false;
        	m_status="Running...";
     
         	//RUN EXEC THREAD
        	notifyViews(this);
            execThread.start();
            
            
			// Stop flag for the monitor thread, passed to the helper by reference through the
			// array.
			m_stopThread[0]=false;
        	//monitor thread that waits for the exec thread and updates the views
        	m_thread[0]=new Thread()
        			{
        		public void run()
        		{
        			// The monitor waits for the worker and keeps updating the view text from the
        			// process streams; it also receives m_thread and m_stopThread.
        			MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream, viewFilesIS,viewFilesIS2, viewTextIsHTML, 
        					viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, 
        					addToViewIsStream, addToViewStream,addToViewStreamViewNumber, execISout, execISerr,
        					executableHasViewThatReadsFromStream, viewFiles,addToViewStreamFromExec,viewText,
        					 logger, thisObj, m_stopThread, m_thread, tmpDir);
        		}
        			};
        			
            // Cleared before the monitor starts so the monitor only sees a process once the worker
            // has stored one.
            m_procArr[0]=null;
        	m_thread[0].start();
        	

        	
        	try
        	{
        		// Waits for the tool to finish; any interruption here is ignored, and execution
        		// falls through to the checks below.
        		execThread.join();
        	}
        	catch(Throwable ie)
        	{
        		;
        	}
        	   // The monitor is joined next so no thread still writes to the views while the
        	   // result files are read.
        	   if(m_thread[0]!=null)m_thread[0].join();
               m_thread[0]=null;
               m_procArr[0]=null;
               
               
            // Final view refresh from whatever the process and view files produced.
            MAEFileUtils.checkAndUpdateViews(thisObj,logger,viewFilesIS,viewFilesIS2,viewStreamFromExec,addToViewStreamFromExec,
                                viewStream,viewText,addToViewStream,addToViewStreamViewNumber,addToViewFilesIS,addToViewFilesIS2, viewTextIsHTML, 
                                viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles,
                                executableHasViewThatReadsFromStream, execISout, execISerr,procs);
            
            // On cancel, readers and streams are closed and temp files are deleted when the
            // "delete.temp" preference is on, before the cancel exception leaves execute.
            if(m_isCanceled)
            {
                MAEFileUtils.clearReaders(allTempReaders);
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
            	
            	if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				{
            		logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
            		MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
            		MAEFileUtils.clearFiles(allTempFiles);
            		
				}
            	
				beforeCanceledException();
                throw new Exception("Canceled");
            }
            // A launch or wait failure from the worker is raised only after cleanup and error
            // status, so temp files do not outlive the failed run.
            if(execError[0]!=null)
            {
                releaseTempResources(allTempReaders,allTempFiles,tmpDir);
                setStatus(Status.ERROR);
                throw execError[0];
            }
            
            //before finishing, check to make sure output file exists
			try
			{
				// An error is raised only when neither result file exists, since either table may
				// legitimately be empty.
				if (!(new File(tmpDir+separator+m_output1FileName).exists())&&!(new File(tmpDir+separator+m_output2FileName).exists())) {
					m_isComplete=false;
					m_isCanceled=false;
					m_isRunning=false;
					m_isError=true;
					m_status="Error";
					JobHostManager.checkScriptsVariable(logger);

					if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
					
					notifyViews(this);
					MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
					
					throw new Exception("Output files '" + m_output1FileName+"' and '"+m_output2FileName + "' not found");
				}
			}
			catch(Exception ex)
			{
				// Any exception from the check above ends here and is rethrown as the same
				// not-found error, after the status is set to error and the view text is logged.
				JobHostManager.checkScriptsVariable(logger);
				m_isComplete=false;
				m_isCanceled=false;
				m_isRunning=false;
				m_isError=true;
				m_status="Error";
				if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
				

				notifyViews(this);
				MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
				throw new Exception("Output files '" + m_output1FileName+"' and '"+m_output2FileName + "' not found");
				
			}
			
			// After the check above at most one result file is missing; creating it empty lets
			// that table come out with zero rows.
			if(!(new File(tmpDir+separator+m_output1FileName).exists()))
			{
				File out_file1 = new File(tmpDir+separator+m_output1FileName);
				out_file1.createNewFile();
			}
			else
				if(!(new File(tmpDir+separator+m_output2FileName).exists()))
				{
					File out_file1 = new File(tmpDir+separator+m_output2FileName);
					out_file1.createNewFile();
				}
						
                // Per table: the finished table, whether its spec must be rebuilt after parsing,
                // and its column-spec creators in column order.
                BufferedDataTable[] outputBT= new BufferedDataTable[2];
                boolean[] redoDataTableSpec= new boolean[2];
                Vector[] dataColumnSpecCreators= new Vector[2];
                {
                	for(int DCSC_i=0;DCSC_i<2;DCSC_i++)
                		dataColumnSpecCreators[DCSC_i]=new Vector<DataColumnSpecCreator>();
                }
            	// Position of the Maestro CT column in its table's creator list, or -1; the parse
            	// loop uses it to replace that creator with one that carries the collected
            	// property names.
            	DataColumnSpecCreator dcsc=null;
						int dcsc_0_1_place=-1;
									boolean finished_0_1=false;
                // The Maestro result file must exist before its CT column is declared; a missing
                // file gives the same error path as above.
                if(m_output1MAE)
                {
					try
					{
						if(!(new File(tmpDir+separator+m_output1FileName).exists()))
						{
							m_isComplete=false;
							m_isCanceled=false;
							m_isRunning=false;
							m_isError=true;
							m_status="Error";
							JobHostManager.checkScriptsVariable(logger);

							if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
							notifyViews(this);
							MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
							
							throw new Exception("Output file '" + m_output1FileName + "' not found");
						}
					}
					catch(Exception ex)
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception("Output file '" + m_output1FileName + "' not found");
					}
					// Forces a spec rebuild for the Maestro table even if the loop never updates
					// the creator.
					redoDataTableSpec[0]=true;
                       dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
                       dcsc_0_1_place=dataColumnSpecCreators[0].size()-1;
                }
						int dcsc_0_2_place=-1;
									boolean finished_0_2=false;
                if(m_output1SD)
                {
                       // SDF output gives one Sdf column.
                       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
                }
                if(m_output1SMI)
                {
                       // SMILES output gives two columns, Smiles then Title, matching the token
                       // order read from each result line.
                       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                       dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
                }
						int dcsc_1_1_place=-1;
									boolean finished_1_1=false;
                if(m_output2MAE)
                {
					try
					{
						if(!(new File(tmpDir+separator+m_output2FileName).exists()))
						{
							m_isComplete=false;
							m_isCanceled=false;
							m_isRunning=false;
							m_isError=true;
							m_status="Error";
							JobHostManager.checkScriptsVariable(logger);

							if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
							notifyViews(this);
							MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
							
							throw new Exception("Output file '" + m_output2FileName + "' not found");
						}
					}
					catch(Exception ex)
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception("Output file '" + m_output2FileName + "' not found");
					}
					redoDataTableSpec[1]=true;
                       dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
                       dcsc_1_1_place=dataColumnSpecCreators[1].size()-1;
                }
						int dcsc_1_2_place=-1;
									boolean finished_1_2=false;
                if(m_output2SD)
                {
                       dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
                }
                if(m_output2SMI)
                {
                       dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                       dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
                }
                BufferedDataContainer[] bdc= new BufferedDataContainer[2];

                DataColumnSpec[][] allColumnSpecs=new DataColumnSpec[2][];
                
                // Builds one container per table and fills allColumnSpecs from the creators, which
                // the SMILES parser uses to type each token.
                MAEFileUtils.populateDataContainers(bdc,allColumnSpecs,dataColumnSpecCreators,exec);
       	
			int rowID=0;
			int colID=0;
		long prevTime_OUTPUT_0 = System.currentTimeMillis();
			logger.info("Preparing output");



			// Readers for the first result file; a failure to open one logs the view text and
			// rethrows.
			BufferedReader br_0_1=null;
			File f_0_1=null;
				if(m_output1MAE)
				{
					try
					{
						br_0_1=new BufferedReader(new FileReader(f_0_1=new File(tmpDir+separator+m_output1FileName)));
						allTempReaders.add(br_0_1);
					}
					catch(Exception ex)
					{
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						exec.setProgress(1.0,"Error parsing input");
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw ex;
					}
				}
			
				Iterator allCts_0_1 = null;
				
				// Lazily iterates over the structures in the Maestro result file, one string per
				// structure.
				if(m_output1MAE)allCts_0_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,br_0_1,f_0_1,true,true,1, 100000);

			BufferedReader br_0_2=null;
			File f_0_2=null;
				if(m_output1SD)
				{
					try
					{
						br_0_2=new BufferedReader(new FileReader(f_0_2=new File(tmpDir+separator+m_output1FileName)));
						allTempReaders.add(br_0_2);
					}
					catch(Exception ex)
					{
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						exec.setProgress(1.0,"Error parsing input");
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw ex;
					}
				}
			
				Iterator allCts_0_2 = null;
				
				if(m_output1SD)allCts_0_2 = MAEFileUtils.parseBufferReaderForSDFIterator(exec,br_0_2,f_0_2,true,true,1, 100000);

			// The SMILES result is read line by line through a byte-counting stream; unlike the
			// Maestro and SDF readers, a missing file is reported here as its own error.
			BufferedReader br_0_3=null;
			ByteCountingStream bcs_0_3=null;
				if(m_output1SMI)
				{
				File f_0_3=new File(tmpDir+separator+m_output1FileName);
					if(!f_0_3.exists())
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception("Output file '"+m_output1FileName + "' not found");
					}
					bcs_0_3=new ByteCountingStream(new FileInputStream(f_0_3));
					br_0_3=new BufferedReader(new InputStreamReader(bcs_0_3));
					allTempReaders.add(br_0_3);
				}
				
				
				
				// One-structure lookahead: when the merge loop reads a structure with a new title,
				// it is kept here so the next row starts with it instead of losing it.
				String lastCtID_0_1=null;
				String lastmatch_row_key_0_1=null;
				boolean continueToNextRow_0=true;
				boolean anyOutput_0=false;
				rowID=0;
				colID=0;
				RowIterator rowIterator_for_key_0=null;
				// Fallback Row keys already handed out for this table.
				HashSet<String> allRowKeys_0=new HashSet<String>();
				if(finData.length>0)
				{
					rowIterator_for_key_0=finData[0].iterator();
				}
								HashSet<String> allProps_0_1=new HashSet<String>();
				// One output row per pass. The loop ends when the active format's source runs out,
				// which sets continueToNextRow_0 to false; the row of that pass is then discarded.
				while(continueToNextRow_0)
				{





					hasErrorsForLine[0]=false;
					DataRow dataRow_for_key_0=null;
					if(rowIterator_for_key_0!=null&&rowIterator_for_key_0.hasNext())
					{
						dataRow_for_key_0=rowIterator_for_key_0.next();

					}
					
					RowKey rk = null;
					
						{
							// Fallback key Row<rowID>, used only when no title was found; rowID
							// advances after each added row, so the third row gets Row2.
							rk = new RowKey("Row" + rowID);
							while (allRowKeys_0.contains(rk.toString()))
							{
								rk = new RowKey("Row" + rowID);
								rowID++;
							}
							allRowKeys_0.add(rk.toString());
						}
					
					Vector allDataCells=new Vector();
					
String match_row_key_0_1=null;
					if(m_output1MAE)
					{
						// A row can start from the lookahead structure even when the iterator is
						// already exhausted.
						if(allCts_0_1.hasNext()||lastCtID_0_1!=null)
						{
							{
								String cellStr="";
								String cellStrORIG="";
								String title="";
								// Starts from the kept structure and the key saved with it; the
								// lookahead is then cleared so it is used only once.
								if(lastCtID_0_1!=null)
								{
									cellStr=lastCtID_0_1;
									cellStrORIG=lastCtID_0_1;
									title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
									match_row_key_0_1=lastmatch_row_key_0_1;
									String prevTit=null;
									// When keyToTitle_0_1 knows the structure's key, the stored
									// title is written back into the structure; a blank stored
									// title is written as an empty quoted string.
									if((prevTit=keyToTitle_0_1.get(title))!=null)
									{
										if(prevTit.trim().length()==0)
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");
										}
										else
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
										}
									}	
									lastCtID_0_1=null;
									lastmatch_row_key_0_1=null;
								}
								else
								{
								// Otherwise the next structure starts the row, and its own title
								// becomes the row key.
								cellStrORIG=cellStr=(String)allCts_0_1.next();
								title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
								match_row_key_0_1=title;
								String prevTit=null;
								if((prevTit=keyToTitle_0_1.get(title))!=null)
								{
									if(prevTit.trim().length()==0)
									{
										cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");
									}
									else
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
										}
								}
								}
								// Consecutive structures whose titles match after
								// stripTitleDelimiter are concatenated into one cell; the first
								// structure with another title is kept as lookahead. For titles A,
								// A, B the first row holds both A structures and B starts the next
								// row.
								boolean titleIsSame=(title!=null);
								while(titleIsSame&&allCts_0_1.hasNext())
								{
									String nextCellStr=(String) allCts_0_1.next();
									String nextCellStrORIG=nextCellStr;
									String prevTit=null;
									String nextTitle=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr);
									if((prevTit=keyToTitle_0_1.get(nextTitle))!=null)
									{
										if(prevTit.trim().length()==0)
										{
											nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,"\"\"");
										}
										else
										{
											nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,prevTit);
										}
									}
									if(nextTitle!=null)
									{
										if(MAEFileUtils.stripTitleDelimiter(match_row_key_0_1).equals(MAEFileUtils.stripTitleDelimiter(nextTitle)))
										{
											cellStr=cellStr+nextCellStr;
											lastCtID_0_1=null;
											lastmatch_row_key_0_1=null;
										}
										else
										{
											lastCtID_0_1=nextCellStrORIG;
											lastmatch_row_key_0_1=nextTitle;
											titleIsSame=false;
										}
									}
									else
									{
										// A structure without a title ends the merge, and nothing
										// is kept for the next row.
										lastCtID_0_1=null;
										titleIsSame=false;
										lastmatch_row_key_0_1=null;
									}
								}
								// Collects the property names of every merged row so the CT column
								// spec can list them once parsing ends.
								MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps_0_1, m_exec, logger,tmpDirF, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
							}
						}
						else
						{
							continueToNextRow_0=false;
						}
						// When the Maestro file is exhausted, the CT creator is replaced at its
						// original position by one whose "ct_fields" property lists the collected
						// names. With names p1 and p2 this gives "p1\tp2\t# atoms\t# bonds"; the
						// order of the names follows the HashSet.
						if(!continueToNextRow_0)
						{
							if(dcsc_0_1_place>=0)
							{

								Iterator<String> it=allProps_0_1.iterator();
								String ctFieldsString="";
								while(it.hasNext())
								{
									ctFieldsString+=it.next()+"\t";
								}
								ctFieldsString+="# atoms\t";
								ctFieldsString+="# bonds";
								final Hashtable<String,String> props = new Hashtable();
								props.put("ct_fields", ctFieldsString);
								dcsc=  new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class));
								dcsc.setProperties(new DataColumnProperties(props));
								dataColumnSpecCreators[0].remove(dcsc_0_1_place);
								dataColumnSpecCreators[0].insertElementAt(dcsc, dcsc_0_1_place);
								redoDataTableSpec[0]=true;
							}
						}

					}
					if(m_output1SD)
					{
						
						// SDF output: one structure per row, with its title mapped back the same
						// way as for Maestro output but without merging.
						if(allCts_0_2.hasNext())
						{
							{
							Object cellStr=allCts_0_2.next();
							String title=MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr);
							match_row_key_0_1=title;
							String prevTit=null;
							if((prevTit=keyToTitle_0_1.get(title))!=null)
							{
								if(prevTit.trim().length()==0)
								{
									cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,"\"\"");
								}
								else
									{
										cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,prevTit);
									}
							}
							allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
							}
						}
						else
						{
							continueToNextRow_0=false;
						}
					}
					if(m_output1SMI)
					{
					// SMILES output: one result line per row; a read error is treated like end of
					// file.
					String dataLine_0_3 = "";
					boolean readDataLine_0_3=false;
					try
					{
						dataLine_0_3 = br_0_3.readLine();
						readDataLine_0_3=(dataLine_0_3!=null);
					}
					catch(Exception e_0_3)
					{
					  readDataLine_0_3=false;
					}
					if(!readDataLine_0_3)
					{
						if(br_0_3!=null)
						{
							try
							{
								// The reader is closed here as soon as the file ends; a close
								// error is ignored.
								br_0_3.close();
							}
							catch(Exception e)
							{
								;
							}
						}
						continueToNextRow_0=false;
					}
					else
					{
						// Splits on tabs and spaces; token i fills the i-th column still missing
						// in the row, so "CCO key7" gives Smiles "CCO" and Title from key7.
						ArrayList<String>tokens=NodeUtils.splitLine(dataLine_0_3,"\t ");
						int numTokens=tokens.size();
						int k=allDataCells.size();
						int tokenIndex=0;
						while(continueToNextRow_0&&k<dataColumnSpecCreators[0].size())
						{
							// The column being filled is always the one right after the cells
							// already added, so the SMILES columns follow any cells added earlier
							// in the row.
							DataColumnSpec dcs=allColumnSpecs[0][allDataCells.size()];

							DataType dType=dcs.getType();
							String colName=dcs.getName();
							if(tokenIndex<numTokens)
							{
								String token=tokens.get(tokenIndex);
								try
								{
									// Empty tokens become missing cells, and so does each column
									// left over when the line has fewer tokens than columns; extra
									// tokens are ignored.
									if(token.isEmpty())
									{
										allDataCells.add(DataType.getMissingCell());
									}
									else
									{
										// Removes one double quote at the start and one at the end
										// of the token, if present.
										token=token.replaceAll("^\"|\"$", "");
										// The row key is the title as written by the tool, taken
										// before it is swapped for the stored original title.
										if(colName.equals("Title"))
										{
											match_row_key_0_1=token;
											String actualTitle=keyToTitle_0_1.get(token);
											if(actualTitle!=null)token=actualTitle;
										}
										allDataCells.add(MAEFileUtils.createInstanceWithType(dType,token));
									}
									anyOutput_0=true;
								}
								catch(Exception ex)					
								{
									// A "-" in a numeric column becomes NaN; any other conversion
									// failure aborts the run with a format error.
									if((dType.isCompatible(DoubleValue.class)&&(token!=null)&&token.equals("-")))
									{
										allDataCells.add(new DoubleCell(Double.NaN));
									}
									else
									{
										MAEFileUtils.clearReaders(allTempReaders);
										setStatus(Status.ERROR);
										if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
										MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
										throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct from output");
									}
								}
							}
							else
							{
								allDataCells.add(DataType.getMissingCell());
							}
							k++;
							tokenIndex++;
						}
					}
					}
					anyOutput_0=true;
					boolean isCan=false;

					
					
					// Cancellation is checked once per row, so a large result file can still be
					// stopped partway.
					try
					{
						exec.checkCanceled();
					}
					
					
					catch(CanceledExecutionException cee)
					{
						isCan=true;
					}
					
					
					if(isCan)
					{
						m_isRunning=false;
						m_status="Canceled";
						m_isCanceled=true;
						notifyViews(this);
						releaseTempResources(allTempReaders,allTempFiles,tmpDir);
						beforeCanceledException();
						throw new Exception("Canceled");
					}
					// On the last pass the row is not emitted; the loop condition is now false.
					if(!continueToNextRow_0)
					{
						continue;
					}

					anyOutput_0=true;

					if(continueToNextRow_0)
					{
						DataCell[] dc=new DataCell[allDataCells.size()];
						int q=0;
						for(Enumeration en=allDataCells.elements();en.hasMoreElements();)
						{
							dc[q]=(DataCell)en.nextElement();
							q++;
						}
						
// Rows are keyed by the structure title when one was found, otherwise by the Row fallback key.
String row_key=match_row_key_0_1;if(match_row_key_0_1==null)row_key=rk.toString();
						final DataRow row=new DefaultRow(row_key,dc);
						bdc[0].addRowToTable(row);
						rowID++;
						// A row without a line error clears hasAllErrors for this table.
						if(hasErrorsForLine[0])
						{
							hasErrors[0]=true;							
						}
						if(hasAllErrors[0]&&!hasErrorsForLine[0])
						{
							hasAllErrors[0]=false;
						}
					}
				}
					// Ends with an error when nothing was flagged as output for the table.
					if(!anyOutput_0)
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception ("Output files not found.");
					}
                 logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_0) / 1000.0) + " seconds");

				// Parses the second result file into the second table in the same way as the
				// first. keyToTitle_0_1 is shared because both files come from the single input
				// file.
				long prevTime_OUTPUT_1 = System.currentTimeMillis();
			logger.info("Preparing output");



			BufferedReader br_1_1=null;
			File f_1_1=null;
				if(m_output2MAE)
				{
					try
					{
						br_1_1=new BufferedReader(new FileReader(f_1_1=new File(tmpDir+separator+m_output2FileName)));
						allTempReaders.add(br_1_1);
					}
					catch(Exception ex)
					{
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						exec.setProgress(1.0,"Error parsing input");
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw ex;
					}
				}
			
				Iterator allCts_1_1 = null;
				
				if(m_output2MAE)allCts_1_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec,br_1_1,f_1_1,true,true,1, 100000);

			BufferedReader br_1_2=null;
			File f_1_2=null;
				if(m_output2SD)
				{
					try
					{
						br_1_2=new BufferedReader(new FileReader(f_1_2=new File(tmpDir+separator+m_output2FileName)));
						allTempReaders.add(br_1_2);
					}
					catch(Exception ex)
					{
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						exec.setProgress(1.0,"Error parsing input");
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw ex;
					}
				}
			
				Iterator allCts_1_2 = null;
				
				if(m_output2SD)allCts_1_2 = MAEFileUtils.parseBufferReaderForSDFIterator(exec,br_1_2,f_1_2,true,true,1, 100000);

			BufferedReader br_1_3=null;
			ByteCountingStream bcs_1_3=null;
				if(m_output2SMI)
				{
				File f_1_3=new File(tmpDir+separator+m_output2FileName);
					if(!f_1_3.exists())
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception("Output file '"+m_output2FileName + "' not found");
					}
					bcs_1_3=new ByteCountingStream(new FileInputStream(f_1_3));
					br_1_3=new BufferedReader(new InputStreamReader(bcs_1_3));
					allTempReaders.add(br_1_3);
				}
				
				
				
				// Lookahead state, key set and property set are fresh for this table, so nothing
				// carries over from the first.
				String lastCtID_1_1=null;
				String lastmatch_row_key_1_1=null;
				boolean continueToNextRow_1=true;
				boolean anyOutput_1=false;
				rowID=0;
				colID=0;
				RowIterator rowIterator_for_key_1=null;
				HashSet<String> allRowKeys_1=new HashSet<String>();
				if(finData.length>0)
				{
					rowIterator_for_key_1=finData[0].iterator();
				}
								HashSet<String> allProps_1_1=new HashSet<String>();
				while(continueToNextRow_1)
				{





					hasErrorsForLine[1]=false;
					DataRow dataRow_for_key_1=null;
					if(rowIterator_for_key_1!=null&&rowIterator_for_key_1.hasNext())
					{
						dataRow_for_key_1=rowIterator_for_key_1.next();

					}
					
					RowKey rk = null;
					
						{
							rk = new RowKey("Row" + rowID);
							while (allRowKeys_1.contains(rk.toString()))
							{
								rk = new RowKey("Row" + rowID);
								rowID++;
							}
							allRowKeys_1.add(rk.toString());
						}
					
					Vector allDataCells=new Vector();
					
String match_row_key_1_1=null;
					if(m_output2MAE)
					{
						if(allCts_1_1.hasNext()||lastCtID_1_1!=null)
						{
							{
								String cellStr="";
								String cellStrORIG="";
								String title="";
								if(lastCtID_1_1!=null)
								{
									cellStr=lastCtID_1_1;
									cellStrORIG=lastCtID_1_1;
									title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
									match_row_key_1_1=lastmatch_row_key_1_1;
									String prevTit=null;
									// Titles here are mapped back with keyToTitle_0_1 too, since
									// both result files come from the same input file.
									if((prevTit=keyToTitle_0_1.get(title))!=null)
									{
										if(prevTit.trim().length()==0)
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");
										}
										else
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
										}
									}	
									lastCtID_1_1=null;
									lastmatch_row_key_1_1=null;
								}
								else
								{
								cellStrORIG=cellStr=(String)allCts_1_1.next();
								title=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),cellStr);
								match_row_key_1_1=title;
								String prevTit=null;
								if((prevTit=keyToTitle_0_1.get(title))!=null)
								{
									if(prevTit.trim().length()==0)
									{
										cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,"\"\"");
									}
									else
										{
											cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),cellStr,prevTit);
										}
								}
								}
								boolean titleIsSame=(title!=null);
								while(titleIsSame&&allCts_1_1.hasNext())
								{
									String nextCellStr=(String) allCts_1_1.next();
									String nextCellStrORIG=nextCellStr;
									String prevTit=null;
									String nextTitle=MAEFileUtils.getKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr);
									if((prevTit=keyToTitle_0_1.get(nextTitle))!=null)
									{
										if(prevTit.trim().length()==0)
										{
											nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,"\"\"");
										}
										else
										{
											nextCellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(MaestroCell.class),nextCellStr,prevTit);
										}
									}
									if(nextTitle!=null)
									{
										if(MAEFileUtils.stripTitleDelimiter(match_row_key_1_1).equals(MAEFileUtils.stripTitleDelimiter(nextTitle)))
										{
											cellStr=cellStr+nextCellStr;
											lastCtID_1_1=null;
											lastmatch_row_key_1_1=null;
										}
										else
										{
											lastCtID_1_1=nextCellStrORIG;
											lastmatch_row_key_1_1=nextTitle;
											titleIsSame=false;
										}
									}
									else
									{
										lastCtID_1_1=null;
										titleIsSame=false;
										lastmatch_row_key_1_1=null;
									}
								}
								MAEFileUtils.addAllPropertiesInAllToHashSet(NodeUtils.TypeEnum.MAESTRO, cellStr.toString(), allProps_1_1, m_exec, logger,tmpDirF, allTempFiles);
								allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(),null,logger));
							}
						}
						else
						{
							continueToNextRow_1=false;
						}
						if(!continueToNextRow_1)
						{
							// Replaces the second table's CT creator with one carrying
							// "ct_fields", as done for the first table.
							if(dcsc_1_1_place>=0)
							{

								Iterator<String> it=allProps_1_1.iterator();
								String ctFieldsString="";
								while(it.hasNext())
								{
									ctFieldsString+=it.next()+"\t";
								}
								ctFieldsString+="# atoms\t";
								ctFieldsString+="# bonds";
								final Hashtable<String,String> props = new Hashtable();
								props.put("ct_fields", ctFieldsString);
								dcsc=  new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class));
								dcsc.setProperties(new DataColumnProperties(props));
								dataColumnSpecCreators[1].remove(dcsc_1_1_place);
								dataColumnSpecCreators[1].insertElementAt(dcsc, dcsc_1_1_place);
								redoDataTableSpec[1]=true;
							}
						}

					}
					if(m_output2SD)
					{
						
						if(allCts_1_2.hasNext())
						{
							{
							Object cellStr=allCts_1_2.next();
							String title=MAEFileUtils.getKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr);
							match_row_key_1_1=title;
							String prevTit=null;
							if((prevTit=keyToTitle_0_1.get(title))!=null)
							{
								if(prevTit.trim().length()==0)
								{
									cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,"\"\"");
								}
								else
									{
										cellStr=MAEFileUtils.setKeyStringWithType(DataType.getType(SdfCell.class),(String)cellStr,prevTit);
									}
							}
							allDataCells.add(MAEFileUtils.createSdfInstance(cellStr.toString()));
							}
						}
						else
						{
							continueToNextRow_1=false;
						}
					}
					if(m_output2SMI)
					{
					String dataLine_1_3 = "";
					boolean readDataLine_1_3=false;
					try
					{
						dataLine_1_3 = br_1_3.readLine();
						readDataLine_1_3=(dataLine_1_3!=null);
					}
					catch(Exception e_1_3)
					{
					  readDataLine_1_3=false;
					}
					if(!readDataLine_1_3)
					{
						if(br_1_3!=null)
						{
							try
							{
								br_1_3.close();
							}
							catch(Exception e)
							{
								;
							}
						}
						continueToNextRow_1=false;
					}
					else
					{
						ArrayList<String>tokens=NodeUtils.splitLine(dataLine_1_3,"\t ");
						int numTokens=tokens.size();
						int k=allDataCells.size();
						int tokenIndex=0;
						while(continueToNextRow_1&&k<dataColumnSpecCreators[1].size())
						{
							DataColumnSpec dcs=allColumnSpecs[1][allDataCells.size()];

							DataType dType=dcs.getType();
							String colName=dcs.getName();
							if(tokenIndex<numTokens)
							{
								String token=tokens.get(tokenIndex);
								try
								{
									if(token.isEmpty())
									{
										allDataCells.add(DataType.getMissingCell());
									}
									else
									{
										token=token.replaceAll("^\"|\"$", "");
										if(colName.equals("Title"))
										{
											match_row_key_1_1=token;
											String actualTitle=keyToTitle_0_1.get(token);
											if(actualTitle!=null)token=actualTitle;
										}
										allDataCells.add(MAEFileUtils.createInstanceWithType(dType,token));
									}
									anyOutput_1=true;
								}
								catch(Exception ex)					
								{
									if((dType.isCompatible(DoubleValue.class)&&(token!=null)&&token.equals("-")))
									{
										allDataCells.add(new DoubleCell(Double.NaN));
									}
									else
									{
										MAEFileUtils.clearReaders(allTempReaders);
										setStatus(Status.ERROR);
										if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
										MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
										throw new Exception("Error: output has incorrect format: dcs="+dcs+" is not correct from output");
									}
								}
							}
							else
							{
								allDataCells.add(DataType.getMissingCell());
							}
							k++;
							tokenIndex++;
						}
					}
					}
					anyOutput_1=true;
					boolean isCan=false;

					
					
					try
					{
						exec.checkCanceled();
					}
					
					
					catch(CanceledExecutionException cee)
					{
						isCan=true;
					}
					
					
					if(isCan)
					{
						m_isRunning=false;
						m_status="Canceled";
						m_isCanceled=true;
						notifyViews(this);
						releaseTempResources(allTempReaders,allTempFiles,tmpDir);
						beforeCanceledException();
						throw new Exception("Canceled");
					}
					if(!continueToNextRow_1)
					{
						continue;
					}

					anyOutput_1=true;

					if(continueToNextRow_1)
					{
						DataCell[] dc=new DataCell[allDataCells.size()];
						int q=0;
						for(Enumeration en=allDataCells.elements();en.hasMoreElements();)
						{
							dc[q]=(DataCell)en.nextElement();
							q++;
						}
						
// Same key rule as the first table; keys only have to be unique within each table.
String row_key=match_row_key_1_1;if(match_row_key_1_1==null)row_key=rk.toString();
						final DataRow row=new DefaultRow(row_key,dc);
						bdc[1].addRowToTable(row);
						rowID++;
						if(hasErrorsForLine[1])
						{
							hasErrors[1]=true;							
						}
						if(hasAllErrors[1]&&!hasErrorsForLine[1])
						{
							hasAllErrors[1]=false;
						}
					}
				}
					if(!anyOutput_1)
					{
						JobHostManager.checkScriptsVariable(logger);
						m_isComplete=false;
						m_isCanceled=false;
						m_isRunning=false;
						m_isError=true;
						m_status="Error";
						if(m_thread[0]!=null&&m_thread[0].isAlive())m_thread[0].join();
						notifyViews(this);
						MAEFileUtils.logViewsOnError(logger,viewShouldLogOnError,viewText);
						throw new Exception ("Output files not found.");
					}
                 logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_1) / 1000.0) + " seconds");
                
                // Closes the containers into outputBT, rebuilding the specs marked in
                // redoDataTableSpec from the updated creators; this must follow both parse loops.
                MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators,exec);
                MAEFileUtils.clearReaders(allTempReaders);
                MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
				
				// Temp files are kept for inspection unless the "delete.temp" preference is on.
				if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
				{
					logger.debug("checking to delete temporary files starting with '"+MAEFileUtils.substringUntilLast(m_fn_columnName1,".")+"'");
					MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
					MAEFileUtils.clearFiles(allTempFiles);
				}
				
		
                 exec.setProgress(1.0,"Finished");
                
				m_isRunning=false;
				m_status="Finished";
				m_isComplete=true;
				notifyViews(this);
				// Drops the stored context once the run is over.
				m_exec=null;
		m_endOfExecutionTime=System.currentTimeMillis();
		return outputBT;
        
  }
   
   









    /**
     * Nothing to reset; all per-run state is reinitialised at the start of execute.
     */
    protected void reset() {
    }

    /**
     * Shared cleanup for the error and cancel paths: closes readers and view streams, and, when
     * "delete.temp" is on, deletes the run's temp files and every tmpDir file starting with the
     * input file's stem, such as "StructureFilter_in_123" for "StructureFilter_in_123.smi".
     */
    private void releaseTempResources(Vector<Reader> readers,Vector<File> files,File tmpDir)
    {
        MAEFileUtils.clearReaders(readers);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS,viewFilesIS2,addToViewFilesIS,addToViewFilesIS2,execISout,execISerr);
        if(DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger,MAEFileUtils.substringUntilLast(m_fn_columnName1,"."),tmpDir);
            MAEFileUtils.clearFiles(files);
        }
    }

    /**
     * Checks the settings against the input spec and returns the two output specs; problems are
     * collected and reported together, except a missing filter file, which fails at once.
     */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	Vector<String> invalidSettingsStrings=new Vector();
        // Unlike execute, negatives are rejected here too; "-1" and "x" both add the same message.
        if(m_maxViolations.trim().length()>0)
        {
	        try
	        {
	        	int maxVio=Integer.valueOf(m_maxViolations).intValue();
	        	if(maxVio<0)
	        	{
					invalidSettingsStrings.add("Maximum number of violations allowed parameter not set properly, string='"+m_maxViolations+"'");
	        	}
	        }
	        catch(Exception ex)
	        {
				invalidSettingsStrings.add("Maximum number of violations allowed parameter not set properly, string='"+m_maxViolations+"'");
	        }
        } 
        //smiles input needs a column with the molecule titles
         {
				// SMILES input is only accepted when a title column is chosen.
				boolean m_inputIsSmiles=(inSpecs!=null&&inSpecs[0]!=null&&inSpecs[0].getColumnSpec(thisObj.m_columnName1)!=null&&inSpecs[0].getColumnSpec(thisObj.m_columnName1).getType().isCompatible(SmilesValue.class));
		        if(m_inputIsSmiles)
		        {
		        	int colIndx=inSpecs[0].findColumnIndex(thisObj.m_titleColumnName);
			        if(colIndx<0)
			        {
						invalidSettingsStrings.add("Input is smiles, but column containing titles for the molecules is not selected");
			        }
		        }
         }
         // An unset filter file passes here; execute rejects it.
         if(m_filterFile != null)
         {
             if(!SchrodFileUtils.urlExists(m_filterFile))
             {
                 String m = String.format("The smiles/smart filter file URL '%s' does not exist", m_filterFile);
                 throw new InvalidSettingsException(m);
             }
         }
        boolean output1MAE=false;
        boolean output1SD=false;
        boolean output1SMI=false;
        
        boolean output2MAE=false;
        boolean output2SD=false;
        boolean output2SMI=false;
        
		// Same format-name mapping as execute, so the predicted columns match the ones execute
		// builds.
		if(m_matchOutputType.equals("Maestro"))
		{
			output1MAE=true;
		}
		else
			if(m_matchOutputType.equals("Sd"))
			{
			output1SD=true;
			}
			else
				if(m_matchOutputType.equals("Smiles"))
				{
					output1SMI=true;
				}
		
		if(m_nonMatchOutputType.equals("Maestro"))
		{
			output2MAE=true;
		}
		else
			if(m_nonMatchOutputType.equals("Sd"))
			{
			output2SD=true;
			}
			else
				if(m_nonMatchOutputType.equals("Smiles"))
				{
				output2SMI=true;
				}
        
       
         final boolean m_output1MAE=output1MAE;
         final boolean m_output1SD=output1SD;
         final boolean m_output1SMI=output1SMI;
         
         final boolean m_output2MAE=output2MAE;
         final boolean m_output2SD=output2SD;
         final boolean m_output2SMI=output2SMI;
        // A saved column name missing from the new input is dropped, so the first Maestro, SMILES
        // or SDF column is chosen instead.
        if(inSpecs!=null&&inSpecs[0]!=null&&m_columnName1!=null&&inSpecs[0].getColumnSpec(m_columnName1)==null)
        m_columnName1=null;
        if(m_columnName1==null||m_columnName1.trim().length()==0)
        {
            for(int i=0;i<inSpecs[0].getNumColumns();i++)
            {
                DataType dt=inSpecs[0].getColumnSpec(i).getType();
                if(dt.isCompatible(MaestroValue.class)||dt.isCompatible(SmilesValue.class)||dt.isCompatible(SdfValue.class))
                {
                    m_columnName1=inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }
        
        // After auto-selection the column must exist and be Maestro, SMILES or SDF; the
        // fingerprint, matrix, Mol2 and PDB types execute can write are not accepted here.
        if(m_columnName1==null||m_columnName1.trim().length()==0||inSpecs==null||inSpecs[0]==null||inSpecs[0].getColumnSpec(m_columnName1)==null||!((inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(MaestroValue.class))||(inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(SmilesValue.class))||(inSpecs[0].getColumnSpec(m_columnName1).getType().isCompatible(SdfValue.class))))
		{
			invalidSettingsStrings.add("Input needs to be correct type MaestroValue,org.knime.chem.types.SmilesValue,org.knime.chem.types.SdfValue,");
		}

	

        Vector[] dataColumnSpecCreators= new Vector[2];
        {
        	for(int DCSC_i=0;DCSC_i<2;DCSC_i++)
        		dataColumnSpecCreators[DCSC_i]=new Vector<DataColumnSpecCreator>();
        }
    	DataColumnSpecCreator dcsc=null;
		// Both branches add the same columns for each output format, so the specs do not depend on
		// how many input specs arrive.
		if(inSpecs.length==0)
		{
            if(m_output1MAE)
            {
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
            }
            if(m_output1SD)
            {
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
            }
            if(m_output1SMI)
            {
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
            }
            if(m_output2MAE)
            {
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
            }
            if(m_output2SD)
            {
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
            }
            if(m_output2SMI)
            {
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
            }
        }
		else
		{
            if(m_output1MAE)
            {
				   dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
            }
            if(m_output1SD)
            {
				   dataColumnSpecCreators[0].add(dcsc=new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
            }
            if(m_output1SMI)
            {
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                   dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
            }
            if(m_output2MAE)
            {
				   dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("CT",DataType.getType(MaestroCell.class)));
            }
            if(m_output2SD)
            {
				   dataColumnSpecCreators[1].add(dcsc=new DataColumnSpecCreator("Sdf",DataType.getType(SdfCell.class)));
            }
            if(m_output2SMI)
            {
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Smiles",DataType.getType(SmilesCell.class)));
                   dataColumnSpecCreators[1].add(new DataColumnSpecCreator("Title",DataType.getType(StringCell.class)));
            }
		}
	
        // Messages are joined with " and ", so two problems read "A and B".
        if(!invalidSettingsStrings.isEmpty())
        {
        	String invString="";
        	for (Enumeration en=invalidSettingsStrings.elements();en.hasMoreElements();)
            {
                String iS = (String)en.nextElement();
                if(en.hasMoreElements())
                	invString+=(iS+" and ");
                else
                	invString+=(iS);
            }
            throw new InvalidSettingsException(invString);
        }
        // A table whose format name matched nothing has no columns, and its spec stays null.
        DataTableSpec[] dts= new DataTableSpec[2];
        {
        for(int i=0;i<2;i++)
            {
           	 if(dataColumnSpecCreators[i].size()>0)
           	 {
           		 DataColumnSpec[] allDataColumnSpecsForTable=new DataColumnSpec[dataColumnSpecCreators[i].size()];
           		 int j=0;
           		 for (Enumeration en=dataColumnSpecCreators[i].elements();en.hasMoreElements();)
           		 {
                    dcsc=(DataColumnSpecCreator)en.nextElement();
                    allDataColumnSpecsForTable[j]=dcsc.createSpec();
                    j++;
           		 }
           		 dts[i]= new  DataTableSpec(allDataColumnSpecsForTable);
           	 }
            }
        }
		return dts;
    }

    /**
     * Writes every setting as a string; a null filter file is stored as "", which
     * loadValidatedSettingsFrom turns back into null.
     */
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(CFG_COLUMN_NAME_1,m_columnName1);
        settings.addString(CFG_TITLE_COLUMN_NAME,m_titleColumnName);
		String sUrl = (m_filterFile != null) ? m_filterFile.toString() : "";
	    settings.addString(CFG_FILTER_FILE, sUrl);
        settings.addString(CFG_DELIMITER_TYPE,m_delimiter);
        settings.addString(CFG_MAX_VIOLATIONS,m_maxViolations);
        settings.addString(CFG_MATCH_OUTPUT_TYPE,m_matchOutputType);
        settings.addString(CFG_NON_MATCH_OUTPUT_TYPE,m_nonMatchOutputType);
        
        // The plugin version is saved too so a later load can log which version created the node.
        String currentVersionString = 
        	DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
        settings.addString("draralin_plugin_version",currentVersionString);

    }
    
    

    /**
     * Column names are optional; the filter file, delimiter, violation count and both output
     * formats are required, and a missing one makes getString throw InvalidSettingsException.
     */
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	String loadedVersionString="";
    	try
    	{
    		loadedVersionString=settings.getString("draralin_plugin_version");
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	try
    	{
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		// Only logs the version comparison; loading never fails because of it.
    		if(loadedVersionString==null||(loadedVersionString.toString()).trim().length()==0)
    		{
    			logger.info("Loading node created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		}
    		else
    			if(!currentVersionString.equals(loadedVersionString))
    			{
    				logger.info("Loading node created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    			}
    	}
    	catch(Exception ex)
    	{
    		;
    	}
		try
		{
            m_columnName1=settings.getString(CFG_COLUMN_NAME_1);
		}
		catch(Exception ex)
		{
			//do nothing
		}
		try
		{
            m_titleColumnName=settings.getString(CFG_TITLE_COLUMN_NAME);
		}
		catch(Exception ex)
		{
			//do nothing
		}
		// An empty string means no filter file; any other text must parse as a URL.
		String sUrl = settings.getString(CFG_FILTER_FILE);
		if(sUrl.isEmpty())
		{
			m_filterFile = null;
		}
	    else
	    {
	       try
	       {
	    	   m_filterFile = SchrodFileUtils.stringToURL(sUrl);
	       }
	       catch(MalformedURLException e)
	       {
	    	   throw new InvalidSettingsException(e.getMessage());
	       }
	     }
        m_delimiter=settings.getString(CFG_DELIMITER_TYPE);
        m_maxViolations=settings.getString(CFG_MAX_VIOLATIONS);
        m_matchOutputType=settings.getString(CFG_MATCH_OUTPUT_TYPE);
        m_nonMatchOutputType=settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);
        
		// View and status values are optional; once one key is missing the rest of this block is
		// skipped, and fields already read keep their new values.
		try
		{
	        for (int j=0;j<1;j++)
            {
				 viewText[j] = settings.getString("view_"+j);
				 beforeViewText[j] = settings.getString("bview_"+j);
				 afterViewText[j] = settings.getString("aview_"+j);
				 viewTextIsHTML[j]=settings.getBoolean("hview_"+j);
            }
			
		
			m_status=settings.getString("status_setting");
			m_isRunning=settings.getBoolean("isrunning_setting");
			m_isCanceled=settings.getBoolean("iscanceled_setting");
			m_isComplete=settings.getBoolean("iscomplete_setting");
			m_isError=settings.getBoolean("iserror_setting");
			
		}
		catch(InvalidSettingsException ex)
		{
			//view and status settings are optional
		}
    }

    /**
     * Checks that the required keys exist without changing any field; the column names are
     * optional, as in loadValidatedSettingsFrom.
     */
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	String loadedVersionString="";
    	try
    	{
    		loadedVersionString=settings.getString("draralin_plugin_version");
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	try
    	{
    		String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
    		if(loadedVersionString==null||(loadedVersionString.toString()).trim().length()==0)
    		{
    			logger.info("Validating node that was created before Draralin nodes v10036, current version='"+currentVersionString+"'");
    		}
    		else
    			if(!currentVersionString.equals(loadedVersionString))
    			{
    				logger.info("Validating node that was created in previous version='"+loadedVersionString+"' current version='"+currentVersionString+"'");
    			}
    	}
    	catch(Exception ex)
    	{
    		;
    	}
		try
		{
            settings.getString(CFG_COLUMN_NAME_1);
		}
		catch(Exception ex)
		{
			//do nothing
		}
		try
		{
            settings.getString(CFG_TITLE_COLUMN_NAME);
		}
		catch(Exception ex)
		{
			//do nothing
		}
		settings.getString(CFG_FILTER_FILE);
        settings.getString(CFG_DELIMITER_TYPE);
        settings.getString(CFG_MAX_VIOLATIONS);
        settings.getString(CFG_MATCH_OUTPUT_TYPE);
        settings.getString(CFG_NON_MATCH_OUTPUT_TYPE);
        
    }
    

    /**
     * Restores status and view text from internalData.xml when it exists; a missing file leaves
     * the current values.
     */
    protected void loadInternals(final File nodeInternDir,
           final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
		try
		{

			File f=new File(nodeInternDir,"internalData.xml");
			if(f.exists())
			{
				FileInputStream fis=new FileInputStream(f);
				NodeSettingsRO config=NodeSettings.loadFromXML(fis);
				fis.close();
				
				m_status=config.getString("status_setting");
				m_isRunning=config.getBoolean("isrunning_setting");
				m_isCanceled=config.getBoolean("iscanceled_setting");
				m_isComplete=config.getBoolean("iscomplete_setting");
				m_isError=config.getBoolean("iserror_setting");
				for(int viewNum=0;viewNum<1;viewNum++)
				{
					Config subConfig=config.getConfig("view_"+viewNum);
					
					viewText[viewNum]=subConfig.getString("view");
					beforeViewText[viewNum]=subConfig.getString("bview");
					afterViewText[viewNum]=subConfig.getString("aview");
					viewTextIsHTML[viewNum]=subConfig.getBoolean("hview");
				}
				NodeSettingsRO ro=config;
			}
		}
		catch(InvalidSettingsException ex)
		{
			// Settings errors are wrapped in IOException, the only checked type this method may
			// throw, with the original as cause.
			IOException ioex=new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
    }

    /**
     * Writes status and view text under the keys loadInternals reads; null texts are stored as "".
     */
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
            	Config config=new NodeSettings("StructureFilter_internal");
        		config.addString("status_setting",m_status);
        		config.addBoolean("isrunning_setting",m_isRunning);
        		config.addBoolean("iscanceled_setting",m_isCanceled);
        		config.addBoolean("iscomplete_setting",m_isComplete);
        		config.addBoolean("iserror_setting",m_isError);
        		for(int viewNum=0;viewNum<1;viewNum++)
        		{
	                Config subConfig=config.addConfig("view_"+viewNum);
	                if (viewText[viewNum]!= null)
	                {
						// Every character with code 12 is stripped from the stored view text
						// before it is written into the XML.
						viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char)12), "");
	                	subConfig.addString("view",viewText[viewNum]);
	                }
            		else subConfig.addString("view","");
					subConfig.addBoolean("hview",viewTextIsHTML[viewNum]);
                	if (beforeViewText[viewNum]!= null) subConfig.addString("bview",beforeViewText[viewNum]);
            		else subConfig.addString("bview","");
                	if (afterViewText[viewNum]!= null) subConfig.addString("aview",afterViewText[viewNum]);
            		else subConfig.addString("aview","");
        		}
				Config settings=config;
                // Uses the same file name as loadInternals, in the node's internals directory.
                File f=new File(nodeInternDir,"internalData.xml");
                FileOutputStream fos=new FileOutputStream(f);
                config.saveToXML(fos);
    }



}
