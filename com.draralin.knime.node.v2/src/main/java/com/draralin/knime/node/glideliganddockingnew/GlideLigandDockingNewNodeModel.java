package com.draralin.knime.node.glideliganddockingnew;

import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.CloseableRowIterator;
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

public class GlideLigandDockingNewNodeModel extends SchroNodeModel
{
	GlideLigandDockingNewNodeModel thisObj = null;
	
	static String nodeName = "GlideLigandDockingOld";
	
    static String getDateString()
    {
        try 
        {
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
	        return(sdf.format(Calendar.getInstance().getTime()));
        }
        catch (Exception ex)
        {
            return(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime()));
        }        
    }
    
	Process[] procs = new Process[1];
	
	// Whether each executable has a view that reads from its output stream.
	boolean[] executableHasViewThatReadsFromStream = new boolean[1];
	{ executableHasViewThatReadsFromStream[0] = true; }
	
	// Initialize views
	int[] viewStreamFromExec = new int[3];      // which Executable handles reading from this stream
	int[] addToViewStreamFromExec = new int[0];
	int[] viewStream =  new int[3];             // corresponding stream number for an Executable
	int[] addToViewStream =  new int[0];
	int[] addToViewStreamViewNumber = new int[0]; // the view number the added stream goes to
	boolean[] viewIsStream = new boolean[3];      // true if view is an InputStream
	boolean[] addToViewIsStream = new boolean[0];
	File[] viewFiles = new File[3];               // a File to be read for a view
	File[] addToViewFiles = new File[0];
	
	public void clearProc(int procNum)
	{
		// Notify the views when the clear has changed them.
		boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, 
				viewTextIsHTML, execISout, execISerr, logger, procNum);
		
		if (shouldNotify)
			notifyViews(this);
				
	}
	
	public void reloadProc(int procNum)
	{
		MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, 
				viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, 
				viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText,
				viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
				execISout, execISerr, procs, procNum);
	}
	
    static String CFG_GLIDE_CONSTRAINTS = "glide_constraints";
    static String CFG_GLIDE_CONSTRAINTS_CURRENT = "glide_constraints_current";
    static String CFG_GLIDE_CONSTRAINTS_TYPE = "glide_constraints_type";
    static String CFG_GLIDE_CONSTRAINTS_FEATURE = "glide_constraints_feature";
    static String CFG_GLIDE_CONSTRAINTS_DETAILS = "glide_constraints_details";
    static String CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE = "glide_constraints_current_type";
    static String CFG_GLIDE_CONSTRAINTS_BITS = "glide_constraints_bits";
    static String CFG_GLIDE_CONSTRAINTS_ENABLED = "glide_constraints_enabled";
    String[] m_glideConstraints;
    String[] m_glideConstraints_current;
    String[] m_glideConstraints_type;
    String[] m_glideConstraints_current_type;
    String[] m_glideConstraints_feature;
    String[] m_glideConstraints_details;
    boolean[] m_glideConstraints_isSet;
    boolean[] m_glideConstraints_isEnabled;
    
    static String[] m_allowedInputTypes_1 = {"GlideGrid"};
    static String[] m_allowedInputTypes_2 = {"Maestro", "Sdf", "Mol2"};
	static String[] m_allowedOutputTypes = {"Maestro", "Sdf"};

	int m_numInports = 2;
	int m_numOutports = 1;
    
    static String CFG_COLUMN_NAME_1 = "column_name_1";
	String m_columnName1 = "";
    static String CFG_PRECISION = "precision";
    public static String Precision_HTVS = "HTVS (high throughput virtual screening)";
    public static String Precision_SP = "SP (standard precision)";
    public static String Precision_XP = "XP (extra precision)";
    String m_precision = Precision_SP;
    static String CFG_WRITE_XP_DESC = "write_xp_desc";
    boolean m_writeXPDesc = false;
    static String CFG_LIGAND_SAMPLING = "ligand_sampling";
    public static String LigandSampling_Flexible = "Flexible";
    public static String LigandSampling_Rigid = "Rigid";
    public static String LigandSampling_Refine = "None (refine only)";
    public static String LigandSampling_ScoreInPlace = "None (score in place only)";
    String m_ligandSampling = LigandSampling_Flexible;
    static String CFG_SAMPLE_N_INVERSIONS = "sample_n_inversionS";
    boolean m_sampleNInversions = true;
    static String CFG_SAMPLE_RINGS = "sample_rings";
    boolean m_sampleRings = true;
    static String CFG_INCLUDE_INPUT_RINGS = "include_input_rings";
    boolean m_includeInputRings = false;
    // -amide_mode Option: (fixed, free, penal, trans). Default: penal
    static String CFG_AMIDEOFF_KEY = "amideoff_key";
    public static String AmideBonds_Vary = "Vary amide bond conformation";
    public static String AmideBonds_Retain = "Retain original amide bond conformation";
    public static String AmideBonds_Penalize = "Penalize non-planar conformation";
    public static String AmideBonds_AllowTrans = "Allow trans conformation only";
    String m_amideOffKey = AmideBonds_Penalize;
    static String CFG_EPIK_STATE_PENALTIES = "epik_state_penalties";
    boolean m_epikStatePenalties = true;
    static String CFG_FORCE_PLANAR = "force_planar";
    boolean         m_forcePlanar = false;
    static String CFG_FORCE = "force";
    boolean m_force = true;
    static String CFG_KEEP_POSES = "keep_poses";
    public String  m_keepPoses = "5000";
    static String CFG_SCORING_CUTOFF = "scoring_cutoff";
    public String   m_scoringCutoff = "100.0";
    static String CFG_KEEP_BEST = "keep_best";
    public String  m_keepBest = "400";
    static String CFG_DIELECTRIC = "dielectric";
    public String  m_dielectric = "2.0";
    static String CFG_MAX_ITERATIONS = "max_iterations";
    public String  m_maxIterations = "100";
    
	static String CFG_COLUMN_NAME_2 = "column_name_2";
	String m_columnName2 = "";
	String m_fn_columnName2 = "";
    
    static String CFG_USE_INPUT_PARTIAL_CHARGES = "use_input_partial_charges";
	boolean m_useInputPartialCharges = false;

    static String CFG_MAX_ATOMS = "max_atoms";
    public String     m_maxAtoms = "300";
    
    static String CFG_MAX_ROT_BONDS = "max_rot_bonds";
    public String     m_maxRotBonds = "50";
    
    static String CFG_LVDW = "lvdw";
    public String     m_lvdw = "0.80";
    
    static String CFG_LIG_CCUT = "lig_ccut";
    public String     m_ligCCut = "0.15";
    
    static String CFG_NJOBS = "njobs";
    public String     m_njobs = "";
    static String CFG_NJOBS_HAS_BEEN_SET = "njobs_has_been_set";
    boolean m_njobsHasBeenSet = false;
    
    static String CFG_MATCH_ALL = "match_all";
    boolean m_matchAll = false;
    static String CFG_MATCH_AT_LEAST = "match_at_least";
    boolean m_matchAtLeast = true;
    static String CFG_MATCH_AT_LEAST_VALUE = "match_at_least_value";
    public String m_matchAtLeastValue = "1";
    
	String m_outputColumnStruct = DraralinUIPlugin.getDefault().getPreferenceStore().getString("output.column.structure");
	String m_outputType = "Maestro";
	boolean m_useOutputColumnName = false;
	String m_outputColumnName = "";
	String m_outputExtractProperties = "Primary";
    static String CFG_ADD_ORIGIN_COLUMNS = "add_origin_columns";
    public boolean m_addOriginColumns = false;
    
    static String CFG_POSE_OUTTYPE_PV = "pose_outtype_pv";
    public boolean     m_poseOuttype_pv = true;
    static String CFG_POSE_OUTTYPE_LIG = "pose_outtype_lig";
    public boolean     m_poseOuttype_lig = false;

    static String CFG_NREPORT = "nreport";
    public String     m_nreport = "10000";
    
    static String CFG_POSE_PER_LIGAND = "pose_per_ligand";
    public String     m_posePerLigand = "1";
    
    static String CFG_POST_DOCK = "post_dock";
    boolean m_postDock = true;

    static String CFG_POSTDOCK_NPOSE = "postdock_npose";
    String m_postdockNpose = "5";
    
    static String CFG_POSTDOCK_STRAIN = "postdock_strain";
    boolean m_postdockStrain = false;
    
    static String CFG_WRITE_RES_INTERACTION = "write_res_interaction";
    boolean m_writeResInteraction = false;

    static String CFG_RADIUS_RES_INTERACTION = "radius_res_interaction";
    public String     m_radiusResInteraction = "12.0";
    
    static String CFG_WRITE_REPORT = "write_report";
    boolean m_writeReport = false;

    static String CFG_CV_CUTOFF = "cv_cutoff";
    public String     m_cvCutoff = "0.0";
    static String CFG_POSE_RMSD = "pose_rmsd";
    public String     m_poseRMSD = "0.5";
    static String CFG_POSE_DISPLACEMENT = "pose_displacement";
    public String     m_poseDisplacement = "1.3";
    static String CFG_STRAIN_GSTHRESH = "strain_gsthresh";
    public String     m_strainGSThresh = "4.0";
    static String CFG_STRAIN_GSFACTOR = "strain_gsfactor";
    public String     m_strainGSFactor = "0.25";

    static String CFG_OUTPUT_INCLUDE = "output_include";
    static String CFG_OUTPUT_UPDATE = "output_update";
    static String CFG_OUTPUT_NOTHING = "output_nothing";
    
    static String CFG_MATCH_INPUT = "match_input";
    static String CFG_NOT_MATCH_INPUT = "not_match_input";
 
    // Legacy settings keys, read for backwards compatibility
    static String CFG_HTVS_MODE = "htvs_mode";
    static String CFG_SP_MODE = "sp_mode";
    static String CFG_XP_MODE = "xp_mode";
    static String CFG_DOCK_FLEXIBLY = "dock_flexibly";
    static String CFG_DOCK_RIGIDLY = "dock_rigidly";
    static String CFG_REFINE = "refine";
    static String CFG_SCORE_IN_PLACE = "score_in_place";

    static final String GLIDE_SIF_SCRIPT = "glide_sif.py";
         
    public static NodeLogger logger = NodeLogger.getLogger(GlideLigandDockingNewNodeModel.class);
	public boolean[] viewShouldLogOnError = new boolean[3];
	
    public String[] beforeViewText = new String[3];
	public String[] viewText = new String[3];
	public String[] afterViewText = new String[3];
	// whether the viewText/afterViewText/beforeViewText views are really html so they can
	// displayed with formatting in them, as opposed to being displayed as Text where
	// the html is displayed as is without interpretation.
	public boolean[] viewTextIsHTML = new boolean[3];
    // time at which the last execution finished
	public long m_endOfExecutionTime = 0;
	
	// initialize stream views
	public InputStream[] viewFilesIS = new InputStream[3];
	public InputStream[] viewFilesIS2 = new InputStream[3];
	public InputStream[] addToViewFilesIS = new InputStream[0];
	public InputStream[] addToViewFilesIS2 = new InputStream[0];
	public InputStream[] execISout = new InputStream[1];
	public InputStream[] execISerr = new InputStream[1];
	
    // The thread to watch the running process and update the views.
    Thread[] m_thread = new Thread[1]; 
    { m_thread[0] = null; }
     
    // Need access to the process in case it needs to be destroyed in an early termination
    public Process[] m_procArr = new Process[1];
    { m_procArr[0] = null; }
    
	protected GlideLigandDockingNewNodeModel()
	{
	    super(2, 1);
		// Default most views not to be logged on error, and default no views to be as html
		for (int i = 0; i < 3; i++)
		{
			beforeViewText[i] = "";
			viewText[i] = "";
			afterViewText[i] = ""; 
			viewShouldLogOnError[i] = false;
			viewTextIsHTML[i] = false;
		}
		// Default the "Errors" view to be logged on error
		viewShouldLogOnError[1] = true;
		thisObj = this;
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
				final ExecutionContext exec) throws Exception
	{
        checkLicense();
        checkDraralin();

		final File tempDir = getTempDir();
		
    	allJobIdsToWaitFor.removeAllElements();
    	
        // Aggregate all of the temporary files, so later we can remove them based on the preferences
        final Vector<File> allTempFiles = new Vector<File>();
        // Aggregate all of the temporary readers, so they can be cleared later
        final Vector<Reader> allTempReaders = new Vector<Reader>();
        
        // Initialize all the view text to be empty
        for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++)
        {
        	beforeViewText[viewIdx] = "";
        	viewText[viewIdx] = "";
        	afterViewText[viewIdx] = "";
        	viewTextIsHTML[viewIdx] = false;
        }  
        
		String jobname = getJobName(nodeName + "_");
		
    	/* Exactly one grid is required */
    	long numGrids = inData[0].size();
    	if (numGrids != 1)
    	{					
			/* Set status to Error */
            m_isComplete = false;
            m_isCanceled = false;
            
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            
        	// Check to see if there is a scripts directory variable set.
        	JobHostManager.checkScriptsVariable(logger);
        	
            /* Wait for any running threads to stop */
            if (m_thread[0] != null && m_thread[0].isAlive())
            {
            	m_thread[0].join();
            }
            
            // Log the views as needed
            notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            
            throw new Exception("Grid input is incorrect, row count=" + numGrids + ". Use 'Glide Ensemble Docking' node in case of multiple grid inputs.");
    	}
    	 
		// prepare grid
        int gridColumnIndex1 = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);
		if(gridColumnIndex1 < 0) gridColumnIndex1 = 0;

        DataType gridType = inData[0].getDataTableSpec().getColumnSpec(gridColumnIndex1).getType();
        File gridInputFile = null;
        
        Vector<String> gridOrigLocationVect = new Vector<String>();
        Vector<String> gridOrigHostnameVect = new Vector<String>();
        Vector<String> gridPrefixVect = new Vector<String>();

        if (gridType.isCompatible(GlideGridValue.class))
		{ 
			CloseableRowIterator ri = inData[0].iterator();
    	    while (ri.hasNext())
        	{
        		DataRow dr = ri.next();
        		DataCell dcell = dr.getCell(gridColumnIndex1);
        		
    			// Test whether we were given a "Missing" cell
    			if (dcell.isMissing()) 
    			{
    				m_isComplete = false;
                    m_isCanceled = false;
                    
                    m_isRunning = false;
                    m_isError = true;
                    m_status = "Error";
                    
                	// Check to see if there is a scripts directory variable set.
                	JobHostManager.checkScriptsVariable(logger);
                	
                    /* Wait for any running threads to stop */
                    if (m_thread[0] != null && m_thread[0].isAlive())
                    {
                    	m_thread[0].join();
                    }
                    
                    // Log the views as needed
                    notifyViews(this);
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    
    				throw(new Exception("Input is MissingCell, needs to be a Glide Grid"));
    			}
    			
        		GlideGridCell cell = (GlideGridCell) dcell;
                if ( cell.isSaved() )
                {
	                File gridDir = new File(tempDir, jobname + "_grid" );
	                gridDir.mkdirs();
	                gridInputFile = new File(gridDir, cell.getGridFile().getName());
	                gridOrigLocationVect.add(cell.getOriginalLocation());
	                gridOrigHostnameVect.add(cell.getOriginalHostName());
	                gridPrefixVect.add(cell.getGridPrefix());

	                cell.writeTo(gridDir);
                    allTempFiles.add(gridDir);
                }
                else
                {
                	gridInputFile = cell.getGridFile();
                	if (gridInputFile == null)
                		throw(new Exception("Grid file '" + cell.getGridFileUrl() + "' could not be accessed."));
                	
                	gridPrefixVect.add(cell.getGridPrefix());
                    gridOrigLocationVect.add(cell.getOriginalLocation());
                    gridOrigHostnameVect.add(cell.getOriginalHostName());
                }
	        }
			ri.close();
		}

   		// Set this job's number of jobs from the host if it wasn't set in the dialog
   		int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
    	if (m_njobs.trim().length() <= 0)
    	{
        	m_njobs = String.valueOf(numJobs);
    	}
 
    	// prepare ligands
        int gridColumnIndex2 = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
		if(gridColumnIndex2 < 0) gridColumnIndex2 = 0;
        DataType ligandType = inData[1].getDataTableSpec().getColumnSpec(gridColumnIndex2).getType();
        long prevTimeGroupCheck = System.currentTimeMillis();
        if (ligandType.isCompatible(MaestroValue.class) && !"Output only".equals(m_outputColumnStruct))
		{ 
        	// Warn if any input cell has grouped CTs, since the output then may not be matched
        	// with the input properly. A cell with more than one CT is taken to be grouped.
        	DataRow dr = null;
        	MaestroValue cell = null;
			CloseableRowIterator ri = inData[1].iterator();
			while (ri.hasNext())
			{
				dr = ri.next();
				cell = (MaestroValue) dr.getCell(gridColumnIndex2);
				if (cell.getNumberOfCts() > 1)
				{
					logger.warn("One of the cells has grouped CTs. Always use ungrouped Ligands as input, if \"Input plus Output\" or \"Output replaces Input\" is selected, so that the output is matched with the input properly.");
					// Just log the warning, but don't stop them from doing it
					break;
				}

			}
            if ( ri != null ) {
                ri.close();
            }
            logger.info("Finished checking for grouped CTs " + ((System.currentTimeMillis() - prevTimeGroupCheck) / 1000.0) + " seconds");
		}
        HashMap<String, String> keyToTitle = new HashMap<String, String>();
        File ligandsFile = NodeUtils.prepareFileFromColumn(inData[1], jobname + "_ligs", m_columnName2, m_allowedInputTypes_2, tempDir, logger, false, allTempFiles, keyToTitle);

        File sif_FILE = new File(tempDir, jobname + ".in");
        
        DataRow dr;
        int gridCellID = gridColumnIndex1;
        // Run the glide_sif.py to generate the sif file first, then add the constraints, and then run 'glide xxx.in' 
        CloseableRowIterator gridRi = inData[0].iterator();
        dr = gridRi.next();
        gridRi.close();
		GlideGridCell ggc = (GlideGridCell) dr.getCell(gridCellID);
		String gridPrefix = ggc.getGridPrefix();
		if ( gridPrefix != null ) {
			if ( gridPrefix.endsWith( ".zip" ) ) {
				gridPrefix = gridPrefix.substring( 0, gridPrefix.length() - 4 );
			}
		}

        String[] cmdlines = new String[2];
		
        String backend = MAEFileUtils.prepareScriptCmd(GLIDE_SIF_SCRIPT);
		
        String options2;

		options2 = " ";
		
		options2 += " -epik_penalties " + m_epikStatePenalties;
		options2 += " -forceplanar " + m_forcePlanar;
		options2 += " -gridfile " + gridInputFile.getAbsolutePath();
		options2 += " -write_xp_desc " + m_writeXPDesc;
		
        if (ligandType.isCompatible(MaestroValue.class))
        {
        	options2 += " -ligformat maestro";
    	}
        else if (ligandType.isCompatible(SdfValue.class))
        {
        	options2 += " -ligformat sd";
    	}
        else if (ligandType.isCompatible(Mol2Value.class))
        {
        	options2 += " -ligformat mol2";
    	}

		options2 += " -ligandfile " + ligandsFile.getAbsolutePath();
		
		if (m_poseOuttype_pv)
		{
			if  (m_outputType.equals("Sdf"))
				options2 += " -pose_outtype poseviewer_sd";
		}
		else
		{
			if  (m_outputType.equals("Sdf"))
				options2 += " -pose_outtype ligandlib_sd";
			else
				options2 += " -pose_outtype ligandlib";
		}
		
		
        if (m_precision.equals(Precision_HTVS))
        {
        	options2 += " -precision HTVS";
    	}
        else if (m_precision.equals(Precision_SP))
        {
        	options2 += " -precision SP";
    	}
        else if (m_precision.equals(Precision_XP))
        {
        	options2 += " -precision XP";
    	}

        
        if (m_ligandSampling.equals(LigandSampling_Flexible))
        {
        	options2 += " -docking_method confgen";
    	}
        else if (m_ligandSampling.equals(LigandSampling_Rigid))
        {
        	options2 += " -docking_method rigid";
    	}
        else if (m_ligandSampling.equals(LigandSampling_Refine))
        {
        	options2 += " -docking_method mininplace";
    	}
        else if (m_ligandSampling.equals(LigandSampling_ScoreInPlace))
        {
        	options2 += " -docking_method inplace";
    	}

        
        if (m_ligandSampling.equals(LigandSampling_Flexible))
        { 
        	options2 += " -sample_n_inversions " + m_sampleNInversions;
	    	options2 += " -sample_rings " + m_sampleRings;
	    	options2 += " -include_input_rings " + m_includeInputRings;
	    	
	        if (m_amideOffKey.equals(AmideBonds_Vary))
	        {
	        	options2 += " -amide_mode free";
	    	}
	        else if (m_amideOffKey.equals(AmideBonds_Retain))
	        {
	        	options2 += " -amide_mode fixed";
	    	}
	        else if (m_amideOffKey.equals(AmideBonds_Penalize))
	        {
	        	options2 += " -amide_mode penal";
	    	}
	        else if (m_amideOffKey.equals(AmideBonds_AllowTrans))
	        {
	        	options2 += " -amide_mode trans";
	    	}
        }

	        
        if ( ! m_precision.equals(Precision_HTVS) )
        {
        	options2 += " -maxkeep " + m_keepPoses;
        	options2 += " -scoring_cutoff " + m_scoringCutoff;
        	options2 += " -maxref " + m_keepBest;
        	options2 += " -glide_dielco " + m_dielectric;
        	options2 += " -max_iterations " + m_maxIterations;
        }

        options2 += " -maxatoms " + m_maxAtoms;
        options2 += " -maxrotbonds " + m_maxRotBonds;


		// always set the following to false
		options2 += " -compress_poses false";


		options2 += " -lig_vscale " + m_lvdw;
        
    	
		options2 += " -lig_ccut " + m_ligCCut;
		options2 += " -nreport " + m_nreport;

		options2 += " -poses_per_lig " + m_posePerLigand;
		
		if ( ! ( m_precision.equals(Precision_XP) || m_ligandSampling.equals(LigandSampling_ScoreInPlace) || m_ligandSampling.equals(LigandSampling_Rigid) ) )
		{
			options2 += " -postdock " + m_postDock;
	    	if ( m_postDock )
	    	{
				options2 += " -postdock_npose " + m_postdockNpose;
				options2 += " -postdockstrain " + m_postdockStrain;
	    	}
		}
    	else if (!(( m_precision.equals(Precision_HTVS) || m_precision.equals(Precision_SP)) && 
    	      	  ( m_ligandSampling.equals(LigandSampling_Flexible) || m_ligandSampling.equals(LigandSampling_ScoreInPlace))))  
    	{
    		options2 += " -postdock false";
		}
	
		
		if ( m_writeResInteraction )
		{
			options2 += " -write_res_interaction " + m_writeResInteraction;
			options2 += " -radius_res_interaction " + m_radiusResInteraction;
		}
		
		options2 += " -strain_gsfactor " + m_strainGSFactor;
		options2 += " -strain_gsthresh " + m_strainGSThresh;
		options2 += " -cv_cutoff " + m_cvCutoff;
		options2 += " -pose_rmsd " + m_poseRMSD;
		options2 += " -pose_displacement " + m_poseDisplacement;
			
		if ( m_useInputPartialCharges == true )
			options2 += " -lig_maecharges true";
		
    	if ( m_writeReport ) 
    		options2 += " -writerept true";
        
    	cmdlines[0] = backend + " " + jobname + options2;
			
		// replace flow variable with actual value
		String flowVariablePrefix = "GlideLigandDocking";
		Map<String, FlowVariable> flow_variable_map = getAvailableFlowVariables();
		boolean[] options_from_col = new boolean[1];
		cmdlines[0] = NodeUtils.parseCmdForFlowVariables(flow_variable_map, null, null, -1, tempDir, "", options_from_col, cmdlines[0].trim(), flowVariablePrefix, logger, nodeName, true, " ");
		
      m_exec = exec;
      
      final boolean[] hasErrors = new boolean[m_numOutports];
  		final boolean[] hasAllErrors = new boolean[m_numOutports];
  		final boolean[] hasErrorsForLine = new boolean[m_numOutports];
  		for (int i=0; i < m_numOutports; i++)
  		{
  			hasErrors[i] = false; // First assume that there are no errors, until one of the rows has errors
  			hasAllErrors[i] = true; // First assume that all output was errors, until a row without errors occurs
  			hasErrorsForLine[i] = false;
  		}
        
      for (int i = 0; i < 1; i ++)
      {
      	procs[i] = null;
      }

      for (int viewIdx = 0; viewIdx < viewStreamFromExec.length; viewIdx++)
      {
      	viewStreamFromExec[viewIdx] = 0;
      	viewStream[viewIdx] = 0;
      	viewIsStream[viewIdx] = false;
      	viewFiles[viewIdx] = null;
      }

      for (int viewIdx = 0; viewIdx < addToViewStreamFromExec.length; viewIdx++)
      {
      	addToViewStreamFromExec[viewIdx] = 0;
      	addToViewStream[viewIdx] = 0;
      	addToViewStreamViewNumber[viewIdx] = 0;
      	addToViewFiles[viewIdx] = null;
      	addToViewIsStream[viewIdx] = false;
      }

      cmdlines[1] = MAEFileUtils.draralin + MAEFileUtils.separator + "glide -HOST " + JobHostManager.prepareHostString(m_hostname) + " -n " + m_njobs;
      if (m_force)
      	cmdlines[1] += " -force ";
      cmdlines[1] += " " + sif_FILE.getAbsolutePath();
      
          /**************************************************************************
           * Thread that generates the simplified input file, appends the constraints
           * and runs glide on it.
           **************************************************************************/
          final IOException[] execError = new IOException[1];
          ThreadUtils.ThreadWithContext execThread = new ThreadUtils.ThreadWithContext()
          {
               public void runWithContext()
               {
                     try
                     {
                   	  Process proc = null;
                   	  long prevTime = System.currentTimeMillis();
                   	  
                             logger.info("Generating glide simplified input file...");

                       			logger.info(GlideLigandDockingNewNodeModel.getDateString() + ": Running cmdline[0]='" + cmdlines[0] + "'");
                       			
                               // run sif generation first
                               boolean wait_on_process = true;
                               MAEFileUtils.loadFileToScriptTempIfNotExists(GLIDE_SIF_SCRIPT, logger, wait_on_process);
                               
                               String cmdLines[] = {cmdlines[0]};

                               if (MAEFileUtils.isWindows)
                               {
                           		   cmdLines[cmdLines.length -1] = MAEFileUtils.convertFileName(cmdLines[cmdLines.length -1]);
                               	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                               	// When calling the run script in windows, need to not separate into multiple arguments
                               	cmdLines = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + cmdLines[cmdLines.length - 1] };
                               	logger.info("WINDOWS: '" + cmdLines[cmdLines.length - 1] + "'");
                               }
                               
                               if (cmdLines.length == 1)
               			   {		
                               	proc = MAEFileUtils.exec(cmdLines[0], null, tempDir);
               			   }
                               else
               			   {
                               	proc = Runtime.getRuntime().exec(cmdLines, null, tempDir);
               			   }
                               
                               /* Wait for process to finish */
                               proc.waitFor(); 
                               
               	            logger.info("Completed time " + (System.currentTimeMillis() - prevTime) / 1000.0 + " seconds" );
               	                
                               if (sif_FILE.exists())
                               {
	                               final FileWriter configFWRITER = new FileWriter(sif_FILE, true);
                       	       String allConsStr = "";
                       	       int nCons = 0;
	                               boolean fTime = true;
	                               int featureNumber = 0;
	                               String[] features = new String[m_glideConstraints.length];
	
	                               for (int i = 0; i < m_glideConstraints.length; i ++)
	                               {
	                               	if ( m_glideConstraints_isSet[i] == false )
	                               		continue;
	               	
	                               	String constraint = m_glideConstraints[i].trim();
	                               	
	                               	if( m_glideConstraints_feature[i].equals("Custom") )
	                               	{
	                               		constraint += ":" + (featureNumber+1);
	                               		features[featureNumber] = m_glideConstraints_details[i];
	                               		
	                               		featureNumber ++;
	                               	}
	                               	
	                                   	if(fTime)
	                                   	{
	   	                            		allConsStr += constraint;
	                                   		fTime = false;
	                                   	}
	                               	else
	                                   	{
	   	                            		allConsStr += ", " + constraint;
	                                   	}
	                                   	nCons ++;
	                               }
	                               
	                               if(!m_ligandSampling.equals(GlideLigandDockingNewNodeModel.LigandSampling_ScoreInPlace) && nCons > 0)
	                               {
	                                   String cons = "[CONSTRAINT_GROUP:1]" + MAEFileUtils.newline;
	                                   cons += "    USE_CONS\t" + allConsStr + "," + MAEFileUtils.newline;
	
	                            		if (m_matchAll)
	                            		{
	                            			// require all of the constraints to be matched
	                            			cons += "    NREQUIRED_CONS\tall" + MAEFileUtils.newline;
	                            		}
	                            		else if (m_matchAtLeast)
	                            		{
	                            			int matchAtLeastValue = 1;
	                            			try
	                            			{
	                            				matchAtLeastValue = Integer.valueOf(m_matchAtLeastValue);
	                            				if (matchAtLeastValue > nCons)
	                            				{
	                            					logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue + 
	                            							"\") is more than number of constraints selected \"" +
	                            							nCons + "\", using number of constraints as argument");
	                            					matchAtLeastValue = nCons;
	                            				}
	                            			}
	                            			catch (Exception ex)
	                            			{
                            					logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue +
                            							"\") is not set properly, using number of constraints as argument  \"" +
                            							nCons + "\"");
                            					matchAtLeastValue = nCons;
	                            			}
	                            			
		                            		cons += "    NREQUIRED_CONS\t" + matchAtLeastValue + MAEFileUtils.newline;
	                            		}

	                               	for (int i = 0; i < featureNumber; i ++)
	                               	{
	   	                            		cons += "[FEATURE:" + (i + 1) + "]" + MAEFileUtils.newline;
	                                   	StringTokenizer st = new StringTokenizer(features[i], "\n");
	                                   	
	                                   	int pattern = 1;
	                                   	while(st.hasMoreTokens())
	                                   	{
		                                   	cons += "PATTERN" + pattern + " " + "\"" + st.nextToken() + "\"" + MAEFileUtils.newline;
	                                   		pattern ++;
	                                   	}
	                               	}
	                           		configFWRITER.write(cons);
	                               }
	                               
	                               configFWRITER.close();

	                   			logger.info(GlideLigandDockingNewNodeModel.getDateString() + ": Running cmdline[1]='" + cmdlines[1] + "'");
	                   			prevTime = System.currentTimeMillis();

	                   			cmdLines = new String[] { cmdlines[1] };
	                            
	                            if (MAEFileUtils.isWindows)
	                            {
	                        		   cmdLines[cmdLines.length -1] = MAEFileUtils.convertFileName(cmdLines[cmdLines.length -1]);
	                            	MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
	                            	// When calling the run script in windows, need to not separate into multiple arguments
	                            	cmdLines = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + cmdLines[cmdLines.length - 1] };
	                            	logger.info("WINDOWS: '" + cmdLines[cmdLines.length - 1] + "'");
	                            }
	                            
                       			if (cmdLines.length == 1)
                       				proc = MAEFileUtils.exec(cmdLines[0], null, tempDir);
                       			else
                       				proc = Runtime.getRuntime().exec(cmdLines, null, tempDir);

                       			procs[0] = proc;
                       			
                                if(m_isCanceled) {
                                    return;
                                }
                                
                                try { 
                                    currentJobId = null;
                                    currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], m_exec);
                                } catch (Exception ex) {
                                    // The job id could not be determined, so the job cannot be waited for.
                                    throw new IOException("Could not read the job id", ex);
                                }
                                if(currentJobId != null && currentJobId.length() > 0)
                                {
                                    String cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
                                    logger.info("cmdLine=" + cmdLine);
                                    proc = MAEFileUtils.exec(cmdLine, null, tempDir);
                                    procs[0] = proc;
                                	MAEFileUtils.logAndWaitForProc(logger, procs[0], m_exec);
                                }
         	                   	
               	            logger.info("Completed time " + (System.currentTimeMillis() - prevTime) / 1000.0 + " seconds" );

                               m_procArr[0] = (proc);
                               return;
                               }
                               else
                               {
                                   logger.error("The simplified input file '" + sif_FILE.getAbsolutePath() + 
                                           "' does not exist. Not able to append the constraints.");

                                   execError[0] = new IOException("The simplified input file '" + sif_FILE.getAbsolutePath() + 
                                           "' does not exist. Not able to append the constraints.");
                                   
                                   return;
                               }
                     }
                     catch (IOException ioe)
                     {
                         ioe.printStackTrace();
                         execError[0] = ioe;
                     }
                     catch (InterruptedException ie)
                     {
                         ie.printStackTrace();
                     }
               }
           };
           
           viewFiles[0] = new File(tempDir, jobname + ".scor");
           viewFiles[1] = new File(tempDir, jobname + ".log");
           viewFiles[2] = new File(tempDir, jobname + ".rept");

           for (int viewIdx = 0; viewIdx < viewText.length; viewIdx++)
           {
               viewText[viewIdx] = "";
           }

           for (int viewIdx = 0; viewIdx < viewFilesIS.length; viewIdx++)
           {
               viewFilesIS[viewIdx] = null;
               viewFilesIS2[viewIdx] = null;
           }

           for (int viewIdx = 0; viewIdx < addToViewFilesIS.length; viewIdx++)
           {
               addToViewFilesIS[viewIdx] = null;
               addToViewFilesIS2[viewIdx] = null;
           }

           m_isComplete = false;
           m_isRunning = true;
           m_isCanceled = false;
           m_isError = false;
           m_status = "Running...";

           notifyViews(this);

           execThread.start();

           m_stopThread[0] = false;

           m_thread[0] = new ThreadUtils.ThreadWithContext() {
               public void runWithContext() {
                   MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, execThread, viewIsStream, viewStream,
                           viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, 
                           beforeViewText,afterViewText,
                           procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                           addToViewIsStream, addToViewStream, addToViewStreamViewNumber,
                           execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tempDir);
               }
           };
           // Start the thread that waits for the exec thread and updates the views
           m_procArr[0] = null;
           m_thread[0].start();
           
  		/* Ensure thread is done before continuing */
           try {
               execThread.join();
           }
        	  catch (Throwable t)
           {
           }

    		/* Ensure thread is done before continuing */
          if (m_thread[0] != null) {
              m_thread[0].join(); 
          }
          
          m_thread[0] = null;
          m_procArr[0] = null;
          
           MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, 
        		   addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, 
        		   addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, 
        		   beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, 
        		   execISout, execISerr, procs);
  		  	
        	if (m_isCanceled)
        	{
            MAEFileUtils.clearReaders(allTempReaders);

            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
  
            
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
            {
                logger.debug("checking to delete temporary files starting with '" + jobname + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);

                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        	}
        	if (execError[0] != null)
        	{
            releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
            setStatus(Status.ERROR);
            throw execError[0];
        	}

      Vector[] output_columns = new Vector[m_numOutports];
      Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
      NodeUtils.Column col;

      if (m_outputColumnName.isEmpty())
      {
    	  m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
      }

      int outport = 0;
      
      col = new NodeUtils.Column(m_outputColumnName, m_outputType, NodeUtils.getPropertiesToExtract(m_outputExtractProperties, "Glide" ));
      col.replace_input_col = gridColumnIndex2;
      column_Vect.add(col);

		String[] outColStruct = new String[] { m_outputColumnStruct };
  		
		String[][] m_outputFileNames = null;
  		
		if (m_addOriginColumns)
		{
	  		m_outputFileNames = new String[m_numOutports][4];
		}
		else
		{
	  		m_outputFileNames = new String[m_numOutports][1];
		}

  			// check output file
  			// "_lib.mae" or "_lib.sdf", "_pv.mae" or "_pv.sdf"
			boolean posesFound = true;
  			String out_ext = col.ext;
  			String part_name = "_pv";
        if (m_poseOuttype_lig)
        	part_name = "_lib";
  			File tmpFile = new File(tempDir, jobname + part_name + out_ext);

  			if (tmpFile.exists())
  			{
  				m_outputFileNames[0][0] = jobname + part_name + out_ext;
  			}
  			else
  			{
  					posesFound = false;
  			}
  			
  			if (m_addOriginColumns)
  			{
  		        File tmpOriginDirFILE = File.createTempFile(jobname, "_origindir.txt", tempDir);
  		        allTempFiles.add(tmpOriginDirFILE);
  		        
  		        File tmpgridPrefixFILE = File.createTempFile(jobname, "_gridprefix.txt", tempDir);
  		        allTempFiles.add(tmpgridPrefixFILE);
  		        
  		        File tmpOriginHostFILE = File.createTempFile(jobname, "_originhost.txt", tempDir);
  		        allTempFiles.add(tmpOriginHostFILE);
  	  			
  	  			col = new NodeUtils.Column("Origin_Directory", "String");
  	  			col.defaultValue = gridOrigLocationVect.firstElement();
  	  			column_Vect.add(col);
  	        
  	  			col = new NodeUtils.Column("Grid_Prefix", "String");
  	  			col.defaultValue = gridPrefixVect.firstElement();
  	  			column_Vect.add(col);
  	  			
  	  			col = new NodeUtils.Column("Origin_Hostname", "String");
  	  			col.defaultValue = gridOrigHostnameVect.firstElement();
  	  			column_Vect.add(col);
	  			
	  			m_outputFileNames[outport][1] = tmpOriginDirFILE.getName();
	  			m_outputFileNames[outport][2] = tmpgridPrefixFILE.getName();
	  			m_outputFileNames[outport][3] = tmpOriginHostFILE.getName();
        }
  	  			
  			output_columns[outport] = column_Vect;
  	  		
  		/**********************************************************************
  		 *  Create the dataColumnSpecCreators
  		**********************************************************************/
  		boolean[] redoDataTableSpec = new boolean[m_numOutports];
  		BufferedDataTable[] outputBT = new BufferedDataTable[m_numOutports];
  		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
      for (int i=0; i < m_numOutports; i++)
  		{
  			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
  		}
      int inSlot = 1;
  		int outSlot = 0;
  		NodeUtils.createDataTableSpec(inData[inSlot], outSlot, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
  		
    	HashMap<String, String> xpInfoHash = new HashMap<String, String>();
      File xpDesFile = new File(tempDir, jobname + ".xpdes");
      if (xpDesFile.exists())
      {
      	MAEFileUtils.addXPInfoFromFileToHashMap(xpDesFile, xpInfoHash, logger, exec);
      	xpDesFile.renameTo(new File(tempDir, "XPDES_" + jobname + ".xpdes"));
      }
      
      // index of the output column, defaulting to the last one
      int outputColumnIndex = -1;
      outputColumnIndex = dataColumnSpecCreators[0].size() - 1;
     
      // if outputting XP properties, save that information in the output data column
      if (m_writeXPDesc)
      {
        for (int i=0; i < dataColumnSpecCreators[0].size(); i++)
    		{
    			DataColumnSpecCreator dcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(i);
    			if (dcsc != null && dcsc.createSpec().getName().equals(m_outputColumnName))
    			{
    				outputColumnIndex = i;
    				break;
    			}
    		}
      	DataColumnSpecCreator outputDcsc = (DataColumnSpecCreator)dataColumnSpecCreators[0].get(outputColumnIndex);
      	DataColumnProperties outputDcp = outputDcsc.createSpec().getProperties();
      	HashMap<String, String> newProps = new HashMap<String, String>();
      	newProps.put("has_xp_info", "true");
      	outputDcsc.setProperties(outputDcp.cloneAndOverwrite(newProps));

      	redoDataTableSpec[0] = true;
      }

  		/**********************************************************************
  		 * Create the bdc's (BufferedDataContainer)
  		**********************************************************************/

  		BufferedDataContainer[] bdc = new BufferedDataContainer[m_numOutports];
  		DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[m_numOutports][];
  		MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
  		
    	if (!posesFound)
    	{
  			MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

            MAEFileUtils.clearReaders(allTempReaders);

            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
                MAEFileUtils.clearFiles(allTempFiles);
    		
        // Update execution monitor with progress.
        exec.setProgress(1.0, "Finished");
        setWarningMessage("No output poses found.  Please check that the input Glide Grid is still in the original directory or has been saved to the workflow.");
        
    		m_isRunning = false;
    		m_status = "Finished";
    		m_isComplete = true;
    		
    		// Log the views, in case error view needs to be displayed
    		notifyViews(this);
        
            m_exec = null;
            m_endOfExecutionTime = System.currentTimeMillis();
      			
    		// return outputBT w/out output
    		return(outputBT);
    	}
    	
      logger.info("Preparing output");
      try {
      	NodeUtils.prepareOutput(inData, inSlot, allColumnSpecs, dataColumnSpecCreators, 
      			redoDataTableSpec, false, 
      			outSlot, output_columns, outColStruct, 
      			m_outputFileNames, null, tempDir, allTempReaders, allTempFiles, 
      			m_thread, exec, keyToTitle, false, nodeName, logger, 
      			viewShouldLogOnError, viewText, hasErrorsForLine, bdc);
      }catch(OutOfMemoryError omex)
      {
          logger.error("OutOfMemoryError: Message='" + omex.getMessage() + "'");
          releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
          setStatus(Status.ERROR);
          beforeCanceledException();
          throw omex;
      }
      catch(CanceledExecutionException ceex)
      {
          logger.error("CanceledExecutionException: Message='" + ceex.getMessage() + "'");
          m_isRunning = false;
          m_status = "Canceled";
          m_isCanceled = true;
          
	  		// Log the views, in case error view needs to be displayed
	  		notifyViews(this);
	  		  		
          releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
          beforeCanceledException();
          throw new Exception("Canceled");
      }
      catch(Exception ex)
      {
          logger.error("Exception: Message='" + ex.getMessage() + "'");
          releaseTempResources(allTempReaders, allTempFiles, jobname, tempDir);
          setStatus(Status.ERROR);
          beforeCanceledException();
          throw ex;
      }
      
		resetFlowVariables(flowVariablePrefix);
		pushFlowVariableString("backend", backend);

		MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        MAEFileUtils.clearReaders(allTempReaders);

        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);

        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
            logger.debug("Checking to delete temporary files starting with '" + jobname + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
        
            MAEFileUtils.clearFiles(allTempFiles);
        }
        
        // Update execution monitor with progress.
        exec.setProgress(1.0, "Finished");
        
  		m_isRunning = false;
  		m_status = "Finished";
  		m_isComplete = true;
  		
  		// Log the views, in case error view needs to be displayed
  		notifyViews(this);
  		  		
      m_exec = null;
      m_endOfExecutionTime = System.currentTimeMillis();
      
  		return(outputBT);
	}

	/**
	 * Closes the readers and view streams and, when the "delete.temp" preference is set, deletes
	 * the temp files starting with the job name and the listed temp files.
	 */
	private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, String jobname, File tempDir)
	{
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp"))
        {
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tempDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
	}

	@SuppressWarnings("deprecation")
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException
	{
        int inport = 0;
        m_columnName1 = validateSpecs(inSpecs[inport], m_columnName1, m_allowedInputTypes_1);
        inport = 1;
        m_columnName2 = validateSpecs(inSpecs[inport], m_columnName2, m_allowedInputTypes_2);
        int gridColumnIndex2 = inSpecs[inport].findColumnIndex(m_columnName2);
        DataColumnSpec dcs = inSpecs[0].getColumnSpec(m_columnName1);
        DataColumnProperties dcp = dcs.getProperties();
        String prop = dcp.getProperty("glide_constraints");
        Vector<String> constraints = new Vector<String>();
        if(prop != null)
        {
	        StringTokenizer st = new StringTokenizer(prop, "\t");
	        while(st.hasMoreElements())
	        {
	        	constraints.add((String)st.nextElement());
	        }
        }

        String propt = dcp.getProperty("glide_constraint_types");
        Vector<String> constraintTypes = new Vector<String>();
        if(propt != null)
        {
	        StringTokenizer st = new StringTokenizer(propt, "\t");
	        while(st.hasMoreElements())
	        {
	        	constraintTypes.add((String)st.nextElement());
	        }
        }
        
    	if(m_glideConstraints_feature == null)
    		m_glideConstraints = null;
 
    	if(m_glideConstraints == null || m_glideConstraints.length == 0)
        {
        	m_glideConstraints_current = constraints.toArray(new String[0]);
        	m_glideConstraints_current_type = constraintTypes.toArray(new String[0]);
        	m_glideConstraints_type = new String[m_glideConstraints_current_type.length];
        	
        	m_glideConstraints_feature = new String[m_glideConstraints_current_type.length];
            m_glideConstraints = m_glideConstraints_current;
        	for(int c=0; c < m_glideConstraints_current_type.length; c++)
        	{
        		StringTokenizer st_t = new StringTokenizer( m_glideConstraints_current_type[c] );
			String type = "", feature = "";
			if ( st_t.hasMoreTokens() )
			{
				type = st_t.nextToken();
				if ( type.equals("H-bond") )
				{
					while ( st_t.hasMoreTokens() )
						feature += ( feature.length() > 0 ? " " : "" ) + st_t.nextToken();
				}
				else
				{
					while ( st_t.hasMoreTokens() )
						type += " " + st_t.nextToken(); 
				}
			}
			if( type.toLowerCase( ).equals( "hydrophobic" ) && feature.equals("") )
				feature = "hydrophobic";
			else if ( type.toLowerCase( ).equals( "metal" ) || type.toLowerCase( ).equals( "metal coordination" ) )
				feature = "acceptor";
			if ( feature.equals("") )
				feature = "Custom";
        		
			feature = feature.toLowerCase( );
			if ( feature.equals( "acceptor" ) )
				feature = "Acceptor";
			else if ( feature.equals( "charged acceptor" ) )
				feature = "Charged Acceptor";
			else if ( feature.equals( "neutral acceptor" ) )
				feature = "Neutral Acceptor";
			else if ( feature.equals( "donor" ) )
				feature = "Donor";
			else if ( feature.equals( "hydrophobic" ) )
				feature = "Hydrophobic";
			else 
				feature = "Custom";
			
			m_glideConstraints_type[c] = type; 
			m_glideConstraints_feature[c] = feature;
            }
            
            m_glideConstraints_details = new String[m_glideConstraints.length];
            m_glideConstraints_isSet = new boolean[m_glideConstraints.length];
            m_glideConstraints_isEnabled = new boolean[m_glideConstraints.length];
            Arrays.fill(m_glideConstraints_isEnabled, true);
            Arrays.fill(m_glideConstraints_details, "");
        }
 
    	// Use default host if we are not able to find the one that was set from a previous
    	// version.
    	m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

  		Vector[] output_columns = new Vector[m_numOutports];
  		Vector<NodeUtils.Column> column_Vect = new Vector<NodeUtils.Column>();
  		NodeUtils.Column col;
  		
  		if (m_outputColumnName.isEmpty())
  		{
  			m_outputColumnName = TypeObject.get(m_outputType).getDefaultColumnName();
  		}
  		
  		int outport = 0;
  		col = new NodeUtils.Column(m_outputColumnName, m_outputType, NodeUtils.getPropertiesToExtract(m_outputExtractProperties, "Glide"));
  		col.replace_input_col = gridColumnIndex2;
  		column_Vect.add(col);
  		
  		if (m_addOriginColumns)
  		{
  			col = new NodeUtils.Column("Origin_Directory", "String");
  			column_Vect.add(col);
        
  			col = new NodeUtils.Column("Grid_Prefix", "String");
  			column_Vect.add(col);
  			
  			col = new NodeUtils.Column("Origin_Hostname", "String");
  			column_Vect.add(col);
  		}
      
  		output_columns[outport] = column_Vect;

  		String[] outColStruct = new String[] { m_outputColumnStruct };
  		
  		boolean[] redoDataTableSpec = new boolean[m_numOutports];
  		Vector[] dataColumnSpecCreators = new Vector[m_numOutports];
      for (int i=0; i < m_numOutports; i++)
  		{
  			dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
  		}
      
      inport = 1;
  		NodeUtils.createDataTableSpec(inSpecs[inport], outport, output_columns, outColStruct, dataColumnSpecCreators, redoDataTableSpec);
  		
  		/**********************************************************************
  		 * Create the DataTableSpec from the dataColumnSpecCreators
  		**********************************************************************/
  		DataTableSpec[] dts = new DataTableSpec[m_numOutports];
  		DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[outport].size()];
  		DataColumnSpecCreator dcsc = null;
  		int j = 0;
      Enumeration e = dataColumnSpecCreators[outport].elements();
      while (e.hasMoreElements())
      {
      	dcsc = (DataColumnSpecCreator)e.nextElement();
  	    allDataColumnSpecsForTable[j] = dcsc.createSpec();
  	    j++;
      }
		// Construct new spec for out data
  	dts[outport] = new DataTableSpec(allDataColumnSpecsForTable);
  	
	  return(dts);
	}
	
	protected void saveSettingsTo(final NodeSettingsWO settings)
	{
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS, m_glideConstraints);
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT, m_glideConstraints_current);
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS_TYPE, m_glideConstraints_type);
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS_FEATURE, m_glideConstraints_feature);
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS_DETAILS, m_glideConstraints_details );
        settings.addStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE, m_glideConstraints_current_type);
        settings.addBooleanArray( CFG_GLIDE_CONSTRAINTS_BITS, m_glideConstraints_isSet);
        settings.addBooleanArray( CFG_GLIDE_CONSTRAINTS_ENABLED, m_glideConstraints_isEnabled);
        settings.addString( CFG_COLUMN_NAME_1, m_columnName1 );
        settings.addString( CFG_COLUMN_NAME_2, m_columnName2 );
        settings.addString( CFG_PRECISION, m_precision );
        settings.addString( CFG_LIGAND_SAMPLING, m_ligandSampling );
        settings.addBoolean( CFG_SAMPLE_RINGS, m_sampleRings );
        settings.addBoolean( CFG_INCLUDE_INPUT_RINGS, m_includeInputRings);
        settings.addBoolean( CFG_SAMPLE_N_INVERSIONS, m_sampleNInversions );
        settings.addString( CFG_AMIDEOFF_KEY, m_amideOffKey );
        settings.addBoolean( CFG_WRITE_XP_DESC, m_writeXPDesc );
        settings.addString( "hostname", m_hostname);
        settings.addString( CFG_KEEP_POSES, m_keepPoses );
        settings.addString( CFG_SCORING_CUTOFF, m_scoringCutoff );
        settings.addString( CFG_KEEP_BEST, m_keepBest );
        settings.addString( CFG_DIELECTRIC, m_dielectric );
        settings.addString( CFG_MAX_ITERATIONS, m_maxIterations );
        settings.addString( CFG_MAX_ATOMS, m_maxAtoms );
        settings.addBoolean( CFG_USE_INPUT_PARTIAL_CHARGES, m_useInputPartialCharges );
        settings.addString( CFG_MAX_ROT_BONDS, m_maxRotBonds );
        settings.addString( CFG_LVDW, m_lvdw );
        settings.addString( CFG_LIG_CCUT, m_ligCCut );
        settings.addString( CFG_CV_CUTOFF, m_cvCutoff );
        settings.addString( CFG_POSE_RMSD, m_poseRMSD );
        settings.addString( CFG_POSE_DISPLACEMENT, m_poseDisplacement );
        settings.addString( CFG_STRAIN_GSTHRESH, m_strainGSThresh );
        settings.addString( CFG_STRAIN_GSFACTOR, m_strainGSFactor );
        settings.addString( CFG_NREPORT, m_nreport );
        
        settings.addBoolean( CFG_ADD_ORIGIN_COLUMNS, m_addOriginColumns );
        
        settings.addBoolean( CFG_POSE_OUTTYPE_PV, m_poseOuttype_pv );
        settings.addBoolean( CFG_POSE_OUTTYPE_LIG, m_poseOuttype_lig );
        
        settings.addString( CFG_POSE_PER_LIGAND, m_posePerLigand );
        settings.addBoolean( CFG_POST_DOCK, m_postDock );
        settings.addBoolean( CFG_WRITE_REPORT, m_writeReport );
        settings.addString( CFG_POSTDOCK_NPOSE, m_postdockNpose );
        settings.addBoolean( CFG_POSTDOCK_STRAIN, m_postdockStrain );
                
        settings.addBoolean( CFG_WRITE_RES_INTERACTION, m_writeResInteraction );
        settings.addString( CFG_RADIUS_RES_INTERACTION, m_radiusResInteraction );
        settings.addString( CFG_NJOBS, m_njobs );
        settings.addBoolean( CFG_NJOBS_HAS_BEEN_SET, m_njobsHasBeenSet );
        
        settings.addBoolean( CFG_MATCH_ALL, m_matchAll );
        settings.addBoolean( CFG_MATCH_AT_LEAST, m_matchAtLeast );
        settings.addString(CFG_MATCH_AT_LEAST_VALUE, m_matchAtLeastValue);
        
        settings.addBoolean( CFG_FORCE, m_force );
        settings.addBoolean( CFG_EPIK_STATE_PENALTIES, m_epikStatePenalties );
        settings.addBoolean( CFG_FORCE_PLANAR, m_forcePlanar );
                
        settings.addString("output_column_struct", m_outputColumnStruct);
        settings.addString("output_type", m_outputType);
        settings.addBoolean("use_output_column_name", m_useOutputColumnName); 
        settings.addString("output_column_name", m_outputColumnName);
        settings.addString("output_extract_properties", m_outputExtractProperties);

		// Save the current version of the plugin
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));
	}

	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException
	{
        String loadedVersionString = ""; 
        
        try
        {
	        // The plugin version the node was created with
	        loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch(Exception ex)
        {
        	// Older nodes did not save this setting, so it won't exist.
        }
        try
        {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
            {
                logger.info("Loading node created before Draralin nodes v" + "10036" + ", current version='" + currentVersionString + "'");
            }
            else if (!currentVersionString.equals(loadedVersionString))
                {
                    logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
        }
    	catch(Exception ex)
    	{
        }

        try
        {
            m_glideConstraints = settings.getStringArray( CFG_GLIDE_CONSTRAINTS);
            m_glideConstraints_current = settings.getStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT);
            m_glideConstraints_type = settings.getStringArray( CFG_GLIDE_CONSTRAINTS_TYPE);
            m_glideConstraints_current_type = settings.getStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
            m_glideConstraints_feature = settings.getStringArray( CFG_GLIDE_CONSTRAINTS_FEATURE);
            m_glideConstraints_details = settings.getStringArray( CFG_GLIDE_CONSTRAINTS_DETAILS );
            m_glideConstraints_isSet = settings.getBooleanArray( CFG_GLIDE_CONSTRAINTS_BITS);
            m_glideConstraints_isEnabled = settings.getBooleanArray( CFG_GLIDE_CONSTRAINTS_ENABLED);
        }catch(InvalidSettingsException e) { }
        
      try
    	{
  			m_columnName1 = settings.getString(CFG_COLUMN_NAME_1);
  			m_columnName2 = settings.getString(CFG_COLUMN_NAME_2);

  	  }catch(Exception e){ }

      try
    	{
    		m_outputColumnStruct = settings.getString("output_column_struct");
    		
        }catch(Exception excc)
        {
        	try
        	{
            	if (settings.getBoolean(CFG_OUTPUT_INCLUDE))
            		m_outputColumnStruct = "Input plus Output";
            	else if(settings.getBoolean(CFG_OUTPUT_UPDATE))
            		m_outputColumnStruct = "Output replaces Input";
            	else
            		m_outputColumnStruct = "Output only";
			}
        	catch(InvalidSettingsException e) { }
        }
        
        try
        {
        	m_outputType = settings.getString("output_type");
        	// Older settings used "Sd" instead of "Sdf"
    		if (m_outputType.equals("Sd")) m_outputType = "Sdf";
        	m_useOutputColumnName = settings.getBoolean("use_output_column_name"); 
        	m_outputColumnName = settings.getString("output_column_name");
        	m_outputExtractProperties = settings.getString("output_extract_properties");
          
          m_addOriginColumns = settings.getBoolean(CFG_ADD_ORIGIN_COLUMNS);
        }
        catch(Exception e)
        {
        }
        
        try
        {
        	m_precision = settings.getString(CFG_PRECISION);
        }
        catch(Exception ex)
        {
        	// Fall back to the legacy per-mode keys
        	if (settings.getBoolean(CFG_HTVS_MODE))
        		m_precision = Precision_HTVS;
        	else if (settings.getBoolean(CFG_SP_MODE))
        		m_precision = Precision_SP;
        	else
        		m_precision = Precision_XP;
        }
        
        try
        {
        	m_ligandSampling = settings.getString(CFG_LIGAND_SAMPLING);
        }
        catch(Exception ex)
        {
        	// Fall back to the legacy per-mode keys
	    	if (settings.getBoolean(CFG_DOCK_FLEXIBLY))
	    		m_ligandSampling = LigandSampling_Flexible;
	    	else if (settings.getBoolean(CFG_DOCK_RIGIDLY))
	    		m_ligandSampling = LigandSampling_Rigid;
	    	else if (settings.getBoolean(CFG_REFINE))
	    		m_ligandSampling = LigandSampling_Refine;
	    	else
	    		m_ligandSampling = LigandSampling_ScoreInPlace;
        }

        m_sampleRings = settings.getBoolean( CFG_SAMPLE_RINGS );
        m_includeInputRings = settings.getBoolean( CFG_INCLUDE_INPUT_RINGS);
        m_sampleNInversions = settings.getBoolean( CFG_SAMPLE_N_INVERSIONS );
        m_amideOffKey = settings.getString( CFG_AMIDEOFF_KEY );
      
    try
    {
        m_writeXPDesc = settings.getBoolean( CFG_WRITE_XP_DESC );
    }
    catch(InvalidSettingsException ex) { }

        m_hostname = settings.getString( "hostname" );
        
    	// Use default host if we are not able to find the one that was set from a previous
    	// version.
    	try
    	{
    		m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
    	}
    	catch(Exception hex)
    	{
    		logger.warn(hex.getMessage());
    	}

      m_keepPoses = settings.getString( CFG_KEEP_POSES );
      m_scoringCutoff = settings.getString( CFG_SCORING_CUTOFF );
      m_keepBest = settings.getString( CFG_KEEP_BEST );
      m_dielectric = settings.getString( CFG_DIELECTRIC );
      m_maxIterations = settings.getString( CFG_MAX_ITERATIONS );
      m_maxAtoms = settings.getString( CFG_MAX_ATOMS );
      m_useInputPartialCharges = settings.getBoolean( CFG_USE_INPUT_PARTIAL_CHARGES );
      
      m_maxRotBonds = settings.getString( CFG_MAX_ROT_BONDS );
      m_lvdw = settings.getString( CFG_LVDW );
      m_ligCCut = settings.getString( CFG_LIG_CCUT );
      m_cvCutoff = settings.getString( CFG_CV_CUTOFF );
      m_poseRMSD = settings.getString( CFG_POSE_RMSD );
      m_poseDisplacement = settings.getString( CFG_POSE_DISPLACEMENT );
      m_strainGSThresh = settings.getString( CFG_STRAIN_GSTHRESH );
      m_strainGSFactor = settings.getString( CFG_STRAIN_GSFACTOR );
      m_nreport = settings.getString( CFG_NREPORT );

      m_poseOuttype_pv = settings.getBoolean( CFG_POSE_OUTTYPE_PV);
      m_poseOuttype_lig = settings.getBoolean( CFG_POSE_OUTTYPE_LIG);
      
      m_posePerLigand = settings.getString( CFG_POSE_PER_LIGAND );
      m_postDock = settings.getBoolean( CFG_POST_DOCK );
      try { m_writeReport = settings.getBoolean( CFG_WRITE_REPORT ); }catch(InvalidSettingsException e) {}
      
      try
      {
        m_postdockNpose = settings.getString( CFG_POSTDOCK_NPOSE );
        m_postdockStrain = settings.getBoolean( CFG_POSTDOCK_STRAIN );
      }catch(InvalidSettingsException e) {}
      try{ m_writeResInteraction = settings.getBoolean( CFG_WRITE_RES_INTERACTION ); }catch(InvalidSettingsException e) {}
      try{ m_radiusResInteraction = settings.getString( CFG_RADIUS_RES_INTERACTION ); }catch(InvalidSettingsException e) {}
      
      m_njobs = settings.getString( CFG_NJOBS );
      m_njobsHasBeenSet = settings.getBoolean( CFG_NJOBS_HAS_BEEN_SET );
      try{ m_matchAll = settings.getBoolean( CFG_MATCH_ALL ); }catch(InvalidSettingsException e) {}
      try{ m_matchAtLeast = settings.getBoolean( CFG_MATCH_AT_LEAST ); }catch(InvalidSettingsException e) {}
      try{ m_matchAtLeastValue = settings.getString( CFG_MATCH_AT_LEAST_VALUE ); }catch(InvalidSettingsException e) {}

      try{ m_force = settings.getBoolean( CFG_FORCE ); }catch(InvalidSettingsException e) {}
      try
      {
        m_epikStatePenalties = settings.getBoolean( CFG_EPIK_STATE_PENALTIES );
        m_forcePlanar = settings.getBoolean( CFG_FORCE_PLANAR );
      }catch(InvalidSettingsException e) {}
      
      try
      {
    		for (int viewNum=0; viewNum < 3; viewNum ++)
    		{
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
            
      } catch (InvalidSettingsException e) { }
	}

	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException
	{
        String loadedVersionString = ""; 
        
        try
        {
	        // The plugin version the node was created with
	        loadedVersionString = settings.getString("draralin_plugin_version");
        }
        catch(Exception ex)
        {
        	// Older nodes did not save this setting, so it won't exist.
        }
        try
        {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");
            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0)
            {
                logger.info("Validating node that was created before Draralin nodes v" + "10036" + ", current version='" + currentVersionString + "'");
            }
            else if (!currentVersionString.equals(loadedVersionString))
                {
                    logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
                }
        }
    	catch(Exception ex)
    	{
        }

        try
        {
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS);
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT);
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS_TYPE);
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS_CURRENT_TYPE);
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS_FEATURE);
	        settings.getStringArray( CFG_GLIDE_CONSTRAINTS_DETAILS );
	        settings.getBooleanArray( CFG_GLIDE_CONSTRAINTS_BITS);
        }catch(InvalidSettingsException e) { }
        
      try
    	{
  			String columnName1 = settings.getString(CFG_COLUMN_NAME_1);
    	}
    	catch(Exception e){}
    	
      try
    	{
  			String columnName2 = settings.getString(CFG_COLUMN_NAME_2);
    	}
    	catch(Exception e){}
    	
    	
        try
        {
        	String outputType = settings.getString("output_type");
        	boolean useOutputColumnName = settings.getBoolean("use_output_column_name"); 
        	String outputColumnName = settings.getString("output_column_name");
        	String outputExtractProperties = settings.getString("output_extract_properties");
        }
        catch(Exception e)
        {
        }
        
        try
        {
        	settings.getString(CFG_PRECISION);
        }
        catch(Exception ex)
        {
        	// Fall back to the legacy per-mode keys
	    	boolean htvs = settings.getBoolean(CFG_HTVS_MODE);
	    	boolean sp = settings.getBoolean(CFG_SP_MODE);
    		boolean xp = settings.getBoolean(CFG_XP_MODE);
        }
        
        try
        {
        	settings.getString(CFG_LIGAND_SAMPLING);
        }
        catch(Exception ex)
        {
        	// Fall back to the legacy per-mode keys
	    	boolean flex = settings.getBoolean(CFG_DOCK_FLEXIBLY);
	    	boolean rigid = settings.getBoolean(CFG_DOCK_RIGIDLY);
	    	boolean refine = settings.getBoolean(CFG_REFINE);
	    	boolean scoreInPlace = settings.getBoolean(CFG_SCORE_IN_PLACE);
        }

        settings.getBoolean( CFG_SAMPLE_RINGS );
        settings.getBoolean( CFG_INCLUDE_INPUT_RINGS);
        settings.getBoolean( CFG_SAMPLE_N_INVERSIONS );
        settings.getString( CFG_AMIDEOFF_KEY );
      
        try
        {
            boolean write_xp_desc = settings.getBoolean( CFG_WRITE_XP_DESC );
        }
        catch(InvalidSettingsException e) {}

        String hostname = settings.getString( "hostname" );
        settings.getString( CFG_KEEP_POSES );
        settings.getString( CFG_SCORING_CUTOFF );
        settings.getString( CFG_KEEP_BEST );
        settings.getString( CFG_DIELECTRIC );
        settings.getString( CFG_MAX_ITERATIONS );
        settings.getString( CFG_MAX_ATOMS );
        settings.getBoolean( CFG_USE_INPUT_PARTIAL_CHARGES );
        settings.getString( CFG_MAX_ROT_BONDS );
        settings.getString( CFG_LVDW );
        settings.getString( CFG_LIG_CCUT );
        settings.getString( CFG_CV_CUTOFF );
        settings.getString( CFG_POSE_RMSD );
        settings.getString( CFG_POSE_DISPLACEMENT );
        settings.getString( CFG_STRAIN_GSTHRESH );
        settings.getString( CFG_STRAIN_GSFACTOR );
        settings.getString( CFG_NREPORT );
        settings.getBoolean( CFG_POSE_OUTTYPE_PV );
        settings.getBoolean( CFG_POSE_OUTTYPE_LIG );
        settings.getString( CFG_POSE_PER_LIGAND );
        settings.getBoolean( CFG_POST_DOCK );
        
        try{ 
        settings.getBoolean( CFG_ADD_ORIGIN_COLUMNS );
        settings.getString( CFG_POSTDOCK_NPOSE );
        settings.getString( CFG_POSTDOCK_STRAIN );
          }catch(InvalidSettingsException e) {}
        
        try{ boolean writeResInteraction = settings.getBoolean( CFG_WRITE_RES_INTERACTION ); }catch(InvalidSettingsException e) {}
        try{ String radiusResInteraction = settings.getString( CFG_RADIUS_RES_INTERACTION ); }catch(InvalidSettingsException e) {}
        
        settings.getString( CFG_NJOBS );
        settings.getBoolean( CFG_NJOBS_HAS_BEEN_SET );
        try{ boolean matchAll = settings.getBoolean( CFG_MATCH_ALL ); }catch(InvalidSettingsException e) {}
        try{ boolean matchAtLeast = settings.getBoolean( CFG_MATCH_AT_LEAST ); }catch(InvalidSettingsException e) {}
        try{ String value = settings.getString( CFG_MATCH_AT_LEAST_VALUE ); }catch(InvalidSettingsException e) {}
        try{ boolean force = settings.getBoolean( CFG_FORCE ); }catch(InvalidSettingsException e) {}
        try
        {
	        boolean epikPen = settings.getBoolean( CFG_EPIK_STATE_PENALTIES );
	        boolean forcePlanar = settings.getBoolean( CFG_FORCE_PLANAR );
        }catch(InvalidSettingsException e) {}
	}

	protected void loadInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException
	{
        try
        {
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists())
            {
	            FileInputStream fis = new FileInputStream(f);
	            NodeSettingsRO config = NodeSettings.loadFromXML(fis);
	            fis.close();
        	  
    		  m_status = config.getString("status_setting");
    		  m_isRunning = config.getBoolean("isrunning_setting");
    		  m_isCanceled = config.getBoolean("iscanceled_setting");
        	  m_isComplete = config.getBoolean("iscomplete_setting");
    		  m_isError = config.getBoolean("iserror_setting");
        	  
        	  for (int viewNum = 0; viewNum < 3; viewNum++)
        	  {
        		  try
        		  {
        	          Config subConfig = config.getConfig("view_" + viewNum);
        	          
      			        viewText[viewNum] = subConfig.getString("view");
      			        beforeViewText[viewNum] = subConfig.getString("bview");
      			        afterViewText[viewNum] = subConfig.getString("aview");
      			        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
        		  }
        		  catch(Exception ex) { }
        	  }
            }
        } catch (InvalidSettingsException e) { IOException ioe=new IOException(e.getMessage()); ioe.initCause(e); throw ioe; }
	}
	
	protected void saveInternals(final File nodeInternDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException
	{
	    Config config = new NodeSettings("GlideLigandDocking_internal");

	    config.addString("status_setting", m_status);
	    config.addBoolean("isrunning_setting", m_isRunning);
  		config.addBoolean("iscanceled_setting", m_isCanceled);
  		config.addBoolean("iscomplete_setting", m_isComplete);
  		config.addBoolean("iserror_setting", m_isError);

		  for (int viewNum = 0; viewNum < 3; viewNum++)
		  {
	          Config subConfig = config.addConfig("view_" + viewNum);
	          
			      if (viewText[viewNum] != null)
			      {
			      	  // strip form feed characters before saving
			      	  viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf('\u000c'), "");
				      subConfig.addString("view", viewText[viewNum]);
		      	}
		      	else
		      	{
				      subConfig.addString("view", "");
		      	}
		        
		        subConfig.addBoolean("hview", viewTextIsHTML[viewNum]);
		        
		      	if (beforeViewText[viewNum] != null)
		      	{
				      subConfig.addString("bview", beforeViewText[viewNum]);
		      	}
		      	else
		      	{
				      subConfig.addString("bview", "");
		      	}

		      	if (afterViewText[viewNum] != null)
		      	{
				      subConfig.addString("aview", afterViewText[viewNum]);
		      	}
		      	else
		      	{
				      subConfig.addString("aview", "");
		      	}
    		  }

            File f = new File(nodeInternDir, "internalData.xml");
            FileOutputStream fos = new FileOutputStream(f);
            config.saveToXML(fos);
	}
}
