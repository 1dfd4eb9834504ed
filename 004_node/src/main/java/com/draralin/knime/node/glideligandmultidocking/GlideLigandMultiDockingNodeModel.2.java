package com.draralin.knime.node.glideligandmultidocking;

import com.draralin.knime.type.glidegrid.GlideGridCell;
import com.draralin.knime.type.glidegrid.GlideGridValue;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.MyHostChooserPanel;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

/**
 * Node model that writes one Glide input file per row of the grid table (port 0), runs glide once
 * per row against a single shared ligand file built from port 1, then reads the numbered output
 * files back into three output tables.
 */
public class GlideLigandMultiDockingNodeModel extends SchroNodeModel {

    /**
     * execute() reads a setting through this field and passes it to the view helpers, so it must
     * refer to this model before execution.
     */
    GlideLigandMultiDockingNodeModel thisObj = null;
    
    static String nodeName = "GlideLigandMultiDocking";

    /**
     * These arrays have one slot each so the anonymous exec thread can replace the running process
     * and read the flags through a final reference.
     */
    Process procs[] = new Process[1];
    boolean useWinRun[] = new boolean[1];
    boolean useWinSh[] = new boolean[1];
    boolean useWinNothing[] = new boolean[1];
    boolean executableHasViewThatReadsFromStream[] = new boolean[1];
    int viewStreamFromExec[];
    int addToViewStreamFromExec[];
    int viewStream[];
    int addToViewStream[];
    int addToViewStreamViewNumber[];
    boolean viewIsStream[];
    boolean addToViewIsStream[];
    File viewFiles[];
    File addToViewFiles[];
    
    static String m_allowedInputTypes[] = new String[] { "Maestro", "Sdf" };
    boolean m_useConstraints;
    
    /**
     * These five arrays run in parallel and are indexed by constraint position. A grids entry is a
     * comma-separated list of grid prefixes.
     */
    String[] m_glideConstraints;
    String[] m_glideConstraints_feature;
    String[] m_glideConstraints_details;
    String[] m_glideConstraints_grids;
    boolean[] m_glideConstraints_isSet;
    
    
    String m_columnName1;
    String m_fn_columnName1;

    String m_columnName2;
    boolean m_includeLog;
    boolean m_includeScor;
    boolean m_htvsMode;
    boolean m_spMode;
    boolean m_xpMode;
    boolean m_dockFlexibly;
    boolean m_sampleRings;
    String m_amideOffKey;
    boolean m_dockRigidly;
    boolean m_minInPlace;
    boolean m_scoreInPlace;
    boolean m_writeXPDesc;
    /**
     * These string settings are written into the input file exactly as stored.
     */
    public String m_keepPoses;
    public String m_scoringCutoff;
    public String m_keepBest;
    public String m_dielectric;
    public String m_maxIterations;
    public String m_maxAtoms;
    boolean m_useInputPartialCharges;
    public String m_maxRotBonds;
    public String m_lvdw;
    public String m_ligCCut;
    public String m_cvCutoff;
    public String m_poseRMSD;
    public String m_poseDisplacement;
    public String m_nreport;
    public String m_posePerLigand;
    boolean m_postDock;
    boolean m_writeReport;
    String m_postdockNpose;
    boolean m_writeResInteraction;
    public String m_radiusResInteraction;
    
    /**
     * An empty value is replaced at execution by the value taken from the host string.
     */
    public String m_njobs;

    boolean m_matchAll;
    boolean m_matchAtLeast;
    public String m_matchAtLeastValue;
    
    boolean m_outputInclude;
    boolean m_outputUpdate;
    boolean m_matchInput;
    boolean m_force;
    boolean m_epikStatePenalties;

    // Reference to the logger
    public static NodeLogger logger
            = NodeLogger.getLogger(GlideLigandMultiDockingNodeModel.class);
    public boolean viewShouldLogOnError[];
    public boolean viewTextIsHTML[];
    public String beforeViewText[];
    public String viewText[];
    public String afterViewText[];
    
    // when the execution is finished this is set to the system time
    public long m_endOfExecutionTime;
    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    public InputStream execISout[];
    public InputStream execISerr[];
    /**
     * execute() uses slot 0 of both arrays, so each needs at least one element before it runs.
     */
    Thread m_thread[];
    public Process m_procArr[];
    
    /** Executes the node.  
     * @throws Exception if anything goes wrong.
     */
    protected BufferedDataTable[] execute(
            BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
            
        HashMap smilesColToMolCol[] = new HashMap[2];
        for (int i = 0; i < smilesColToMolCol.length; i++) {
            smilesColToMolCol[i] = new HashMap();
        }

        // The run takes six steps: check the license, temp directory and DRARALIN; write the
        // grid and ligand files; write one input file and command per grid row; run them on a
        // worker thread; read the numbered outputs into three tables; clean up. The job-id list
        // starts empty for this run.
        String newline = MAEFileUtils.newline;
        allJobIdsToWaitFor.removeAllElements();
        
        Vector<File> allTempFiles = new Vector<File>();
        Vector<Reader> allTempReaders = new Vector<Reader>();
        
        // The license is checked before any file is written or process started.
        if (!DraralinUIPlugin.getHasLicense()) {
            throw new Exception("License is not correctly set");
        }
                
        String tmpDirStrF = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        File tmpDirF = new File(tmpDirStrF);

        // The temp directory must already exist; it is never created here.
        if (!(tmpDirF.exists() && tmpDirF.isDirectory())) {
            throw new Exception(
                   "Temporary Directory '" + tmpDirStrF + "' does not exist, please double check this setting in the Properties" +
                   		" dialog box under KNIME->Draralin");
        }
        for (int taCounter = 0; taCounter < 0; taCounter++) {
            beforeViewText[taCounter] = "";
            viewText[taCounter] = "";
            afterViewText[taCounter] = "";
            viewTextIsHTML[taCounter] = false;
        }

        String draralinVarTMP = MAEFileUtils.getenv("DRARALIN");

        // The error status is set and views are notified before throwing, so open views show the
        // failure.
        if (draralinVarTMP == null) {
            FileNotFoundException e = new FileNotFoundException("DRARALIN variable not set");
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            this.notifyViews(this);
            throw e;
        }
        // A trailing separator is added so "glide" can be appended directly.
        final String draralinVar = draralinVarTMP + MAEFileUtils.separator;
        // Every temp file name starts with this job name, and the end-of-run cleanup deletes by
        // that prefix.
        String jobname = this.getJobName(nodeName + "_");
        
        
        // Either input being empty skips all output reading.
        boolean m_emptyTable = inData[0].size() == 0 || inData[1].size() == 0;
        
        
        // The grid column falls back to the first column when the configured name is not found.
        int columnIndexPrep_grid_0_fn_columnName1 = inData[0].getDataTableSpec().findColumnIndex(thisObj.m_fn_columnName1);

        
        if (columnIndexPrep_grid_0_fn_columnName1 < 0) {
            columnIndexPrep_grid_0_fn_columnName1 = 0;
        }
        DataType dt_grid_0_fn_columnName1
                = inData[0].getDataTableSpec().getColumnSpec(columnIndexPrep_grid_0_fn_columnName1).getType();
        
        String m_gridFileNameARR_0[], m_gridORIGFileNameARR_0[], m_gridORIGHostNameARR_0[], m_gridFileNamePrefixARR_0[], 
                m_gridPrefixARR_0[];
        Vector<String> gridLocationVect = new Vector<String>();
        Vector<String> gridPrefixVect = new Vector<String>();
        Vector<String> gridOrigLocationVect = new Vector<String>();
        Vector<String> gridOrigHostnameVect = new Vector<String>();
        Vector<String> gridFileNamePrefixVect = new Vector<String>();
        if (dt_grid_0_fn_columnName1.isCompatible(GlideGridValue.class)) {
            DataCell dcell;
            GlideGridCell cell;
            for (CloseableRowIterator iterator = inData[0].iterator(); iterator.hasNext();) {
                DataRow dr = iterator.next();
                dcell = dr.getCell(columnIndexPrep_grid_0_fn_columnName1);
                // Missing cells still add an empty entry to every list. List position then equals
                // grid row position, which later code relies on when it indexes these arrays by
                // row.
                if (dcell.isMissing()) {
                    gridPrefixVect.add("");
                    gridLocationVect.add("");
                    gridOrigLocationVect.add("");
                    gridOrigHostnameVect.add("");
                    gridFileNamePrefixVect.add("");
                    continue;
                }
                cell = (GlideGridCell) dcell;
                // A saved grid is written out under <jobname>_grid in the temp directory and
                // listed for cleanup. Its prefix file name lives there.
                if (cell.isSaved()) {
                    File gridDir = new File(tmpDirStrF, jobname + "_grid");
                    gridDir.mkdirs();
                    gridLocationVect.add(gridDir.toString());
                    gridOrigLocationVect.add(cell.getOriginalLocation());
                    gridOrigHostnameVect.add(cell.getOriginalHostName());
                    gridFileNamePrefixVect.add(gridDir.toString() + MAEFileUtils.separator + cell.getGridPrefix());
                    gridPrefixVect.add(cell.getGridPrefix());
                    cell.writeTo(gridDir);
                    allTempFiles.add(gridDir);
                } else {
                    gridPrefixVect.add(cell.getGridPrefix());
                    gridLocationVect.add(cell.getGridFile().getParent());
                    gridOrigLocationVect.add(cell.getOriginalLocation());
                    gridOrigHostnameVect.add(cell.getOriginalHostName());
                    gridFileNamePrefixVect.add(cell.getGridBase().getAbsolutePath());
                }
            }
        }
        m_gridFileNameARR_0 = gridLocationVect.toArray(new String[0]);
        m_gridORIGFileNameARR_0 = gridOrigLocationVect.toArray(new String[0]);
        m_gridORIGHostNameARR_0 = gridOrigHostnameVect.toArray(new String[0]);
        m_gridFileNamePrefixARR_0 = gridFileNamePrefixVect.toArray(new String[0]);
        m_gridPrefixARR_0 = gridPrefixVect.toArray(new String[0]);

        HashMap<String,String> keyToTitle_0_0 = new HashMap<String,String>();
        
        
        // An empty subjob setting takes the value returned for the host string. Whatever results
        // must parse as an integer, or Integer.valueOf throws.
        int numJobs = MyHostChooserPanel.getNumberOfJobsFromHostString(m_hostname);
        if (m_njobs.trim().length() <= 0) {
            m_njobs = String.valueOf(numJobs);
        }


        // More than one subjob switches output discovery to the merged pose file checks made after
        // the run.
        final boolean m_paraGlideIsUsed = (Integer.valueOf(m_njobs).intValue() > 1 ? true : false);
        final boolean m_paraGlideIsNotUsed = (!m_paraGlideIsUsed);
        
        
        int fileNumber_0_1 = 1;
        String fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));

        int fileNumber_0_4 = 1;
        String fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));

        int fileNumber_0_5 = 1;
        String fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));

        int fileNumber_0_6 = 1;
        String fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));

        
        // If the configured ligand column is not found, the first Maestro or SD column is used and
        // stored back into the setting.
        int columnIndex_10 = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
        if (columnIndex_10 < 0) {
            for (int i = 0; i < inData[1].getDataTableSpec().getNumColumns(); i++) {
                DataType dt = inData[1].getDataTableSpec().getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class) 
                        || dt.isCompatible(SdfValue.class)
                        ) {
                    m_columnName2 = inData[1].getDataTableSpec().getColumnSpec(i).getName();
                    columnIndex_10 = i;
                    break;
                }
            }
            if (columnIndex_10 < 0) {
                throw new InvalidSettingsException("Input needs to be correct type " + "MaestroValue,org.knime.chem.types.SdfValue,");
            }
        }

        
        int fileNumber_1_1 = 1;
        String fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));

        
        int fileNumber_2_1 = 1;
        String fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
        
        
        HashMap<String,String> keyToTitle = new HashMap<String,String>();
        NodeUtils.TypeEnum inLigandTypeEnum = TypeObject.get(inData[1].getDataTableSpec().getColumnSpec(columnIndex_10).getType()).getTypeEnum();
        
        // The ligand file is written once and shared by every grid row. Only its file name, not
        // its path, goes into LIGANDFILE; the process is later started with the temp directory as
        // its working directory.
        final File ligandsFile = NodeUtils.prepareFileFromColumn(inData[1], jobname+"_ligs", m_columnName2, m_allowedInputTypes, tmpDirF, logger, false, allTempFiles, keyToTitle);
        int gridCellID = inData[0].getDataTableSpec().findColumnIndex(m_columnName1);

        String fn_tmpFilterFileName = "";
        String fn_tmpFilterFile = "";
        File m_tmpFilterFile = null;
        String m_tmpFilterFileName = "";
        DataRow dr;
        DataCell dcell;
        GlideGridCell ggc;
        Vector<String> tmpFileNames = new Vector<String>();
        Vector<String> cmdLines = new Vector<String>();
        int rowNum = 1;
        // One input file per grid row, named <jobname>_<row>.in with rows counted from 1. The
        // output loops read <jobname>_<n>_pv.mae, .log, .scor and .rept with n also counting from
        // 1, so the two numberings must stay in step.
        for (CloseableRowIterator iterator = inData[0].iterator(); iterator.hasNext();) {
            int gridRowIndex = rowNum - 1;
            m_tmpFilterFile = new File(tmpDirStrF + File.separator + jobname + "_" + rowNum + ".in");
            
            allTempFiles.add(m_tmpFilterFile);
            FileWriter fwFF = new FileWriter(m_tmpFilterFile);
            m_tmpFilterFileName = m_tmpFilterFile.getName();
            // The base name without ".in" is kept so that each row's .xpdes file can be renamed
            // later.
            tmpFileNames.add(m_tmpFilterFileName.substring(0, m_tmpFilterFileName.lastIndexOf(".")));
            fn_tmpFilterFileName = MAEFileUtils.convertFileName(m_tmpFilterFileName);
            fn_tmpFilterFile = MAEFileUtils.convertFileName(m_tmpFilterFile.getAbsolutePath());
            dr = iterator.next();
            dcell = dr.getCell(gridCellID);
            // A missing grid cell still leaves an empty .in file and adds a blank command line.
            // This keeps one command entry per grid row, and the exec thread skips blank entries.
            if (dcell.isMissing()) {
                fwFF.close();
                cmdLines.add("");
                rowNum++;
                continue;
            }
            ggc = (GlideGridCell) dcell;
            
            String gridPrefix = ggc.getGridPrefix();
            if (gridPrefix != null) {
                // ".zip" is removed so the prefix can be compared with the grid names in the
                // constraint settings.
                if (gridPrefix.endsWith(".zip")) {
                    gridPrefix = gridPrefix.substring(0, gridPrefix.length() - 4);
                }
            }
            
            
            if (m_epikStatePenalties) {
                fwFF.write("EPIK_PENALTIES" + " YES" + newline);
            }
            String gridExt = ".zip";
            // The GRIDFILE extension depends on whether the grid cell reports a .grd file inside
            // its zip.
            if (!ggc.hasGrdFileInZip()) {
                gridExt = ".grd";
            }
            // This indexes by row position. That matches because this loop and the earlier one
            // both walk the grid table from its first row in the same order. The arrays are empty
            // when the grid column type is not GlideGridValue.
            fwFF.write("GRIDFILE" + " " + m_gridFileNamePrefixARR_0[gridRowIndex] + gridExt + newline);
            if (m_writeXPDesc) {
                fwFF.write("WRITE_XP_DESC" + " " + "YES" + newline);
            }


            if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.MAESTRO)) {
                fwFF.write("LIGFORMAT" + " " + "maestro" + newline);
            } else if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.SD)) {
                fwFF.write("LIGFORMAT" + " " + "sd" + newline);
            } else if (inLigandTypeEnum.equals(NodeUtils.TypeEnum.MOL2)) {
                fwFF.write("LIGFORMAT" + " " + "mol2" + newline);
            }            
            
            fwFF.write("LIGANDFILE" + " " + ligandsFile.getName() + newline);

            // Only the first precision flag set is written. With none set, no PRECISION line is
            // written.
            if (m_htvsMode) {
                fwFF.write("PRECISION" + " " + "HTVS" + newline);
            } else if (m_spMode) {
                fwFF.write("PRECISION" + " " + "SP" + newline);
            } else if (m_xpMode) {
                fwFF.write("PRECISION" + " " + "XP" + newline);
            }
            String dockMethod = "";
            dockMethod = "DOCKING_METHOD" + " ";
            if (m_dockFlexibly) {
                fwFF.write(dockMethod + "confgen" + newline);
            } else if (m_dockRigidly) {
                fwFF.write(dockMethod + "rigid" + newline);
            } else if (m_minInPlace) {
                fwFF.write(dockMethod + "mininplace" + newline);
            } else if (m_scoreInPlace) {
                fwFF.write(dockMethod + "inplace" + newline);
            }

            
            

            if (m_dockFlexibly) {
                if (m_sampleRings) {
                    fwFF.write("SAMPLE_RINGS" + " " + "true" + newline);
                } else {
                    fwFF.write("SAMPLE_RINGS" + " " + "false" + newline);
                }

                // Amide mode is mapped from the dialog's label text, so renaming a label breaks
                // the mapping. An unknown label writes no AMIDE_MODE line.
                if (m_amideOffKey.equals("Vary amide bond conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "free" + newline);
                } else if (m_amideOffKey.equals("Retain original amide bond conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "fixed" + newline);
                } else if (m_amideOffKey.equals("Penalize non-planar conformation")) {
                    fwFF.write("AMIDE_MODE" + " " + "penal" + newline);
                } else if (m_amideOffKey.equals("Allow trans conformation only")) {
                    fwFF.write("AMIDE_MODE" + " " + "trans" + newline);
                }
            }

            
            // In HTVS mode these five keys are left out. MAXATOMS and MAXROTBONDS are always
            // written.
            if (!m_htvsMode) {
                fwFF.write("MAXKEEP" + " " + m_keepPoses + newline);
                fwFF.write("SCORING_CUTOFF" + " " + m_scoringCutoff + newline);
                fwFF.write("MAXREF" + " " + m_keepBest + newline);
                fwFF.write("GLIDE_DIELCO" + " " + m_dielectric + newline);
                fwFF.write("MAX_ITERATIONS" + " " + m_maxIterations + newline);
            }
            fwFF.write("MAXATOMS" + " " + m_maxAtoms + newline);
            fwFF.write("MAXROTBONDS" + " " + m_maxRotBonds + newline);
                
                
            
            
            fwFF.write("COMPRESS_POSES" + " " + "False" + newline);
            
            
            fwFF.write("LIG_VSCALE" + " " + m_lvdw + newline);
            fwFF.write("LIG_CCUT" + " " + m_ligCCut + newline);

            fwFF.write("NREPORT" + " " + m_nreport + newline);
            fwFF.write("POSES_PER_LIG" + " " + m_posePerLigand + newline);
            // The user's POSTDOCK value is written only for flexible or min-in-place docking
            // without XP. Otherwise "false" is written, unless HTVS or SP is combined with
            // flexible or min-in-place docking; then nothing is written.
            if (!m_xpMode && !m_scoreInPlace && !m_dockRigidly) {
                fwFF.write("POSTDOCK" + " " + m_postDock + newline);
                // POSTDOCK_NPOSE is written only when post-docking is on and the value differs
                // from "5".
                if (m_postDock && !m_postdockNpose.equals("5")) {
                    fwFF.write("POSTDOCK_NPOSE" + " " + m_postdockNpose + newline);
                }
            } else if (!((m_htvsMode || m_spMode) && (m_dockFlexibly || m_minInPlace))) {
                fwFF.write("POSTDOCK" + " " + "false" + newline);
            }
            
            
            
            if (m_writeResInteraction) {
                fwFF.write("WRITE_RES_INTERACTION" + " " + m_writeResInteraction + newline);
                fwFF.write("RADIUS_RES_INTERACTION" + " " + m_radiusResInteraction + newline);
            }
            
            
            fwFF.write("CV_CUTOFF" + " " + m_cvCutoff + newline);
            fwFF.write("POSE_RMSD" + " " + m_poseRMSD + newline);
            fwFF.write("POSE_DISPLACEMENT" + " " + m_poseDisplacement + newline);
            
            
            if (m_useInputPartialCharges) {
                fwFF.write("REC_MAECHARGES" + " " + "true" + newline);
                fwFF.write("LIG_MAECHARGES" + " " + "true" + newline);
            }
            
            
            if (m_useConstraints) {
                String allConsStr = "";
                int numCons = 0;
                boolean first = true;
                
                int customDetails = 0;
                // patterns is sized to the full constraint list. customDetails never exceeds that,
                // because each custom constraint takes at most one slot.
                String[] patterns = new String[m_glideConstraints.length];
                for (int constraintIndex = 0; constraintIndex < m_glideConstraints.length; constraintIndex++) {
                    // A constraint applies to this row only if its comma-separated grid list
                    // contains this row's prefix exactly, with ".zip" already removed.
                    StringTokenizer grids_st = new StringTokenizer(m_glideConstraints_grids[constraintIndex],",");
                    boolean containsGrid = false;
                    while (grids_st.hasMoreTokens() && !containsGrid) {
                        if (grids_st.nextToken().equals(gridPrefix)) {
                            containsGrid = true;
                        }
                    }
                    if (m_glideConstraints_isSet[constraintIndex] && containsGrid) {
                        String constraint = m_glideConstraints[constraintIndex];
                        if (m_glideConstraints_feature[constraintIndex].equals("Custom")) {
                            // Custom constraints are numbered 1, 2, ... in the order they apply.
                            // With A (Custom), B and C (Custom) all applying, the string becomes "
                            // A:1, B, C:2,", and each number matches a [FEATURE:n] block written
                            // below.
                            constraint += ":" + (customDetails+1);
                            patterns[customDetails] = m_glideConstraints_details[constraintIndex];
                            customDetails++;
                        }
                        if (first) {
                            allConsStr += " " + constraint + ",";
                            first = false;
                        } else {
                            allConsStr += " " + constraint + ",";
                        }
                        numCons++;
                    }
                }
                
                // No constraint group is written for score-in-place or when no constraint applies
                // to this grid.
                if (!m_scoreInPlace && numCons > 0) {
                    fwFF.write("[CONSTRAINT_GROUP:1]" + newline);
                    fwFF.write("USE_CONS " + allConsStr + newline);
                    if (m_matchAll) {
                        fwFF.write("NREQUIRED_CONS " + "all" + newline);
                    } else if (m_matchAtLeast) {
                        // The requested count is capped at the number of applied constraints: "5"
                        // with 3 constraints writes 3. Non-numeric text also falls back to the
                        // constraint count.
                        int matchAtLeastValue = 1;
                        try {                            
                            matchAtLeastValue = Integer.valueOf(m_matchAtLeastValue);
                            if (matchAtLeastValue > numCons) {
                                logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue + "\") is more than number of constraints selected \"" + numCons +
                                		"\", using number of constraints as argument");
                                matchAtLeastValue = numCons;
                            }
                        } catch (Exception ex) {
                            logger.warn("Matching At Least constraints (\"" + m_matchAtLeastValue + "\") is not set properly, using number of constraints as argument  \"" + numCons + "\"");
                            matchAtLeastValue = numCons;
                        }
                        fwFF.write("NREQUIRED_CONS " + matchAtLeastValue + newline);
                    }                    
                    
                    for (int detailIndex = 0; detailIndex < customDetails; detailIndex++) {
                        fwFF.write("[FEATURE:"+(detailIndex+1)+"]"+newline);
                        // Each line of a custom feature's details becomes its own PATTERN<k>
                        // entry. StringTokenizer skips empty lines, so blank lines do not use up a
                        // number.
                        StringTokenizer st = new StringTokenizer(patterns[detailIndex],"\n");
                        int pattern = 1;
                        while (st.hasMoreTokens()) {
                            fwFF.write("PATTERN"+pattern+" \""+st.nextToken()+"\""+newline);
                            pattern++;
                        }
                    }
                }
            }
            

            if (m_writeReport) {
                fwFF.write("WRITEREPT" + " " + "true" + newline);
            }
            fwFF.close();
            // The arguments are the host, the subjob count, an optional -force, and the path of
            // this row's input file. Glide's location is added in the exec thread.
            String cmdLine = " -HOST " + JobHostManager.prepareHostString(m_hostname)
                    + " -n " + m_njobs + " "
                    + (m_force ? " -force " : "") + m_tmpFilterFile;
            
            cmdLines.add(cmdLine);
            rowNum++;
        }
        String[] m_cmdLines = cmdLines.toArray(new String[0]);

        final boolean m_onlyIncludeInput = (m_outputInclude && !m_matchInput);
        final boolean m_replaceColumn = m_outputUpdate;

        final File tmpDir = tmpDirF;


        this.m_exec = exec;
        String cmdlines[] = new String[1];
        boolean hasErrors[] = new boolean[3];
        boolean hasAllErrors[] = new boolean[3];
        for (int ha = 0; ha < hasErrors.length; ha++) {
            hasErrors[ha] = false;
            hasAllErrors[ha] = true;
        }
        boolean hasErrorsForLine[] = new boolean[3];

        
        for (int ha = 0; ha < hasErrors.length; ha++) {
            hasErrors[ha] = false;
            hasErrorsForLine[ha] = false;
        }

        for (int procIndex = 0; procIndex < procs.length; procIndex++) {
            procs[procIndex] = null;
        }

        for (int i = 0; i < 0; i++) {
            viewText[i] = "";
        }

        for (int i = 0; i < 0; i++) {
            viewFilesIS[i] = null;
            viewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            addToViewFilesIS[i] = null;
            addToViewFilesIS2[i] = null;
        }

        for (int i = 0; i < 0; i++) {
            viewStreamFromExec[i] = 0;
            viewStream[i] = 0;
            viewIsStream[i] = false;
            viewFiles[i] = null;
        }


        for (int i = 0; i < 0; i++) {
            addToViewStreamFromExec[i] = 0;
            addToViewStream[i] = 0;
            addToViewStreamViewNumber[i] = 0;
            addToViewFiles[i] = null;
            addToViewIsStream[i] = false;
        }
        
        

        // CREATE THREAD FOR EXEC
        // now run the command for each row
        Thread execThread = new Thread() {
            public void run() {
                try {
                    Process proc = null;
                    int i = 0;
                    int m_rowNumber = 1;
                    GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0);
                    m_rowNumber = 1;
                    logger.info("Starting to execute list with " + m_cmdLines.length + " Entries...");
                    long prevAllTime_0 = System.currentTimeMillis();
                    for (i = 0; i < m_cmdLines.length; i++) {
                        String m_rowString = m_cmdLines[i];
                        long prevTime = System.currentTimeMillis();
                        // The command is rebuilt from scratch for every row, so arguments from the
                        // previous row never accumulate.
                        cmdlines[0] = draralinVar + "glide " + " " + " ";
                        if (m_cmdLines[m_rowNumber - 1].trim().length() == 0) { //if row is a blank row
                            // Blank rows still advance progress. cmdlines has length 1, so after
                            // row 2 of 4 the value is 2 / (1 * 4) = 0.5.
                            GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0 / cmdlines.length + m_rowNumber / (double) (cmdlines.length * m_cmdLines.length));
                            m_rowNumber++;
                            continue;
                        } else {
                            cmdlines[0] += " " + m_cmdLines[m_rowNumber - 1];

                            logger.info("Row #" + (m_rowNumber) + ": " + GlideLigandMultiDockingNodeModel.getDateString() + " cmdline='" + cmdlines[0] + "'");
                            String execArr_0[] = new String[] { cmdlines[0] };
                            // On Windows the command goes through winrun.bat, is run unchanged, is
                            // written to a temporary .sh file run with sh, or, by default, goes
                            // through run.bat with its file names converted.
                            if (MAEFileUtils.isWindows) {
                                if (useWinRun[0]) {
                                    // Everything up to and including "run " is removed before the
                                    // rest is handed to winrun.bat.
                                    if (execArr_0[execArr_0.length - 1].indexOf("run ") >= 0) {
                                        execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1].substring(execArr_0[execArr_0.length - 1].indexOf("run ") + 4);
                                    }
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.bat", logger);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("winrun.js", logger);
                                    execArr_0 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "winrun.bat' " + execArr_0[execArr_0.length - 1] };
                                } else if (useWinNothing[0]) {
                                    execArr_0[execArr_0.length - 1] = execArr_0[execArr_0.length - 1];
                                    execArr_0 = new String[] { execArr_0[execArr_0.length - 1] };
                                } else if (useWinSh[0]) {
                                    File inFile = File.createTempFile("ChemExternalTool_in_sh_", ".sh", tmpDir);
                                    // The temporary script is added to allTempFiles so the
                                    // delete.temp cleanup can remove it.
                                    allTempFiles.add(inFile);
                                    FileWriter fw = new FileWriter(inFile);
                                    fw.write(MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]));
                                    fw.close();
                                    execArr_0[execArr_0.length - 1] = "sh \"" + inFile.getAbsolutePath() + "\"";
                                } else {
                                    execArr_0[execArr_0.length - 1] = MAEFileUtils.convertFileName(execArr_0[execArr_0.length - 1]);
                                    MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                    execArr_0 = new String[] { "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + execArr_0[execArr_0.length - 1] };
                                }
                                logger.info("WINDOWS: '" + execArr_0[execArr_0.length - 1] + "'");
                            }
                            // A single string goes through MAEFileUtils.exec. Only an array of
                            // several arguments uses Runtime.exec directly. Both start in the temp
                            // directory.
                            if (execArr_0.length == 1) {
                                proc = MAEFileUtils.exec(execArr_0[0], null, tmpDir);
                            } else {
                                proc = Runtime.getRuntime().exec(execArr_0, (String[]) null, tmpDir);
                            }
                            
                            clearProc(0);
                            procs[0] = proc;
                            reloadProc(0);
                            if (true) {
                                try {
                                    // The job id is read from the launcher's standard output. When
                                    // one is found, a second process that waits for that job
                                    // replaces procs[0], so the row finishes when the job finishes
                                    // rather than when the launcher exits. Any exception while
                                    // reading leaves the id null, and only the launcher is waited
                                    // for.
                                    currentJobId = null;
                                    currentJobId = MAEFileUtils.logAndGetJobIDFromStdOutFromProc(logger, procs[0], GlideLigandMultiDockingNodeModel.this.m_exec);
                                } catch (Exception ex) {
                                }
                                if (currentJobId != null && currentJobId.length() > 0) {
                                    String cmdLine;
                                    cmdLine = MAEFileUtils.getWaitForJobIDCmdLine(logger, currentJobId);
                                    logger.info("cmdLine=" + cmdLine);
                                    proc = MAEFileUtils.exec(cmdLine, (String[]) null, tmpDir);
                                    procs[0] = proc;
                                    //now wait for all the jobs to finish
                                    MAEFileUtils.logAndWaitForProc(logger, procs[0], GlideLigandMultiDockingNodeModel.this.m_exec);
                                }
                            }
                            // This waits on the job-waiting process when a job id was found, and
                            // otherwise on the launcher itself.
                            proc.waitFor();
                            
                            if (GlideLigandMultiDockingNodeModel.this.m_exec != null) {
                                GlideLigandMultiDockingNodeModel.this.m_exec.setProgress(0.0 / cmdlines.length + m_rowNumber / (double) (cmdlines.length * m_cmdLines.length));
                            }
                            
                            logger.info("Row #" + (m_rowNumber) + " complete in " + ((System.currentTimeMillis() - prevTime) / (1000.0)) + " seconds");
                            
                            MAEFileUtils.checkAndUpdateViews(
                                GlideLigandMultiDockingNodeModel.this.thisObj,
                                logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
                                addToViewStreamFromExec, viewStream, viewText,
                                addToViewStream, addToViewStreamViewNumber,
                                addToViewFilesIS, addToViewFilesIS2,
                                viewTextIsHTML, viewIsStream, addToViewIsStream,
                                beforeViewText, afterViewText, viewFiles,
                                addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);
                            //exit if canceled
                            boolean isCan = false;
                            // Cancellation is checked only after a whole row has finished. A glide
                            // run already in progress is waited for before the loop breaks.
                            try {
                                if (GlideLigandMultiDockingNodeModel.this.m_exec != null) {
                                    GlideLigandMultiDockingNodeModel.this.m_exec.checkCanceled();
                                }
                                if (GlideLigandMultiDockingNodeModel.this.m_isCanceled) {
                                    isCan = true;
                                }
                            } catch (CanceledExecutionException cee) {
                                isCan = true;
                            }
                            if (isCan) {
                                GlideLigandMultiDockingNodeModel.this.m_isRunning=false;
                                GlideLigandMultiDockingNodeModel.this.m_status="Canceled";
                                GlideLigandMultiDockingNodeModel.this.m_isCanceled=true;
                                GlideLigandMultiDockingNodeModel.this.notifyViews(this);
                                GlideLigandMultiDockingNodeModel.this.beforeCanceledException();
                                break;
                            }
                            m_rowNumber++;
                            
                        }
                    }
                    logger.info("All Rows Completed" + " Total time: " + ((System.currentTimeMillis() - prevAllTime_0) / (1000.0)) + " seconds");

                    m_procArr[0] = proc;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
               
            }
        };
        
        
        
        //CREATE LAUNCH THREADS
        this.m_isComplete = false;
        this.m_isRunning=true;
        this.m_isCanceled=false;
        this.m_isError=false;
        this.m_status="Running...";
        this.notifyViews(this);
        execThread.start();

        // The stop flag is cleared before the view thread starts, so a flag left over from an
        // earlier run cannot end it at once.
        m_stopThread[0] = false;
        
        // This thread refreshes the views while the exec thread runs and is given execThread to
        // watch. execute() itself only blocks on the exec thread.
        m_thread[0] = new Thread() {
            public void run() {
                MAEFileUtils.waitForExecThreadAndUpdateViews(
                    m_procArr, execThread, viewIsStream, viewStream,
                    viewFilesIS, viewFilesIS2, viewTextIsHTML,
                    viewStreamFromExec, beforeViewText, afterViewText, procs,
                    addToViewFiles, addToViewFilesIS, addToViewFilesIS2,
                    addToViewIsStream, addToViewStream,
                    addToViewStreamViewNumber, execISout, execISerr,
                    executableHasViewThatReadsFromStream,
                    viewFiles, addToViewStreamFromExec, viewText, logger,
                    thisObj, m_stopThread, m_thread, tmpDir);
            }
        };
        
        m_procArr[0] = null;
        m_thread[0].start();

        try {
            // execute() blocks here until every row has run or cancellation broke the loop.
            // Anything thrown while waiting is ignored.
            execThread.join();
        } catch (Throwable t) {
        }

        m_thread[0] = null;
        m_procArr[0] = null;

        // A last view refresh picks up output written after the final in-loop update.
        MAEFileUtils.checkAndUpdateViews(
            thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec,
            addToViewStreamFromExec, viewStream, viewText, addToViewStream,
            addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2,
            viewTextIsHTML, viewIsStream, addToViewIsStream,
            beforeViewText, afterViewText, viewFiles, addToViewFiles,
            executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        
        // On cancel, readers and view streams are closed first. Temp files are deleted only when
        // the delete.temp preference is on, and only then does the node throw.
        if (m_isCanceled) {
            MAEFileUtils.clearReaders(allTempReaders);
            MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
            if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
                logger.debug("checking to delete temporary files starting with '" + jobname + "'");
                MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
                MAEFileUtils.clearFiles(allTempFiles);
            }
            beforeCanceledException();
            throw new Exception("Canceled");
        }        
        
        
        DataColumnSpecCreator dcsc;
        int dcsc_0_1_place = -1;
        HashSet<String> allProps_0_1 = new HashSet<String>();
        boolean finished_0_1 = false;
        // With no grid rows the name is still "". lastIndexOf would then return -1 and substring
        // would throw, so the guard is needed. Otherwise this gives the base name of the last
        // row's input file, for example "<jobname>_3".
        String m_tmpFilterFileNameBaseName = "";
        if (!m_emptyTable) {
            m_tmpFilterFileNameBaseName = m_tmpFilterFileName.substring(0, m_tmpFilterFileName.lastIndexOf("."));
        }
        // With more than one subjob, the last row's merged pose file is looked for as
        // <base>_pv.mae and then as <base>_out_pv.mae. If neither exists, the node enters the
        // error state, lets the view thread finish, and throws.
        if (!m_emptyTable && m_paraGlideIsUsed) {
            File tmpFile = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpFilterFileNameBaseName + "_pv.mae");
            if (tmpFile.exists()) {
                m_tmpFilterFileName = m_tmpFilterFileNameBaseName + "_pv.mae";
            } else {
                File tmpFile2 = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpFilterFileNameBaseName + "_out_pv.mae");
                if (tmpFile2.exists()) {
                    m_tmpFilterFileName = m_tmpFilterFileNameBaseName + "_out_pv.mae";
                } else {
                    this.m_isComplete = false;
                    this.m_isCanceled=false;
                    this.m_isRunning=false;
                    this.m_isError=true;
                    this.m_status="Error";
                    JobHostManager.checkScriptsVariable(logger);
                    if (this.m_thread[0] != null) {
                        if (this.m_thread[0].isAlive()) {
                            this.m_thread[0].join();
                        }
                    }
                    this.notifyViews(this);
                    
                    MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
                    throw new Exception("Could not find paraGlide output: neither '" + m_tmpFilterFileNameBaseName + "_pv.mae' or '" + m_tmpFilterFileNameBaseName + "_out_pv.mae'");
                }
            }
        }
        // There are three output ports, and each has its own list of column specs and a flag
        // asking for its spec to be rebuilt at the end.
        boolean redoDataTableSpec[] = new boolean[3];
        BufferedDataTable outputBT[] = new BufferedDataTable[3];
        Vector[] dataColumnSpecCreators = new Vector[3];
        for (int p = 0; p < dataColumnSpecCreators.length; p++) {
            dataColumnSpecCreators[p] = new Vector();
        }
        
        redoDataTableSpec[0] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_0_1_place = dataColumnSpecCreators[0].size();
        dataColumnSpecCreators[0].add(dcsc);
                
        // The descriptor file is read before the per-row files are renamed below. Only the last
        // row's .xpdes feeds the lookup, keyed as "<lignum>-<posenum>".
        HashMap<String, String> xpInfoHash = new HashMap<String, String>();
        File xpDesFile = new File(tmpDirStrF + MAEFileUtils.separator + m_tmpFilterFileNameBaseName + ".xpdes");
        if (xpDesFile.exists()) {
            MAEFileUtils.addXPInfoFromFileToHashMap(xpDesFile, xpInfoHash, logger, this.m_exec);
        }        
        
        // The XPDES_ prefix means these files no longer start with the job name, so the job-name
        // cleanup at the end does not delete them. renameTo's result is not checked.
        for (int i = 0; i < tmpFileNames.size(); i++) {
            File xpDes_file = new File(tmpDirStrF + MAEFileUtils.separator + tmpFileNames.get(i) + ".xpdes");
            if (xpDes_file.exists()) {
                xpDes_file.renameTo(new File(tmpDirStrF + MAEFileUtils.separator + "XPDES_" + tmpFileNames.get(i) + ".xpdes"));
            }
        }
        
        int dcsc_0_3_place = -1;
        // This points at the CT column just added, which is the only column at that moment. That
        // column is flagged has_xp_info.
        dcsc_0_3_place = dataColumnSpecCreators[0].size()-1;
        if (m_writeXPDesc) {
            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[0].get(dcsc_0_3_place);
            DataColumnProperties dcp = dcsc.createSpec().getProperties();
            HashMap<String, String> newProp = new HashMap<String, String>();
            newProp.put("has_xp_info", "true");
            dcsc.setProperties(dcp.cloneAndOverwrite(newProp));
            redoDataTableSpec[0] = true;
        }
        
        // The order Log, Score, Report must match the order the output loop adds these cells.
        if (m_includeLog) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
        }
        if (m_includeScor) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Score", TextFileCell.TYPE));
        }
        if (m_writeReport) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Report", TextFileCell.TYPE));
        }

        int dcsc_1_1_place = -1;
        HashSet<String> allProps_1_1 = new HashSet<String>();
        boolean finished_1_1 = false;
        redoDataTableSpec[1] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_1_1_place = dataColumnSpecCreators[1].size();
        dataColumnSpecCreators[1].add(dcsc);
        
        int dcsc_2_1_place = -1;
        HashSet<String> allProps_2_1 = new HashSet<String>();
        boolean finished_2_1 = false;
        redoDataTableSpec[2] = true;
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcsc_2_1_place = dataColumnSpecCreators[2].size();
        dataColumnSpecCreators[2].add(dcsc);
        
        
        
        int dcsc_2_5_place = -1;
        // As for port 0, this marks port 2's CT column as carrying XP descriptors.
        dcsc_2_5_place = dataColumnSpecCreators[2].size()-1;
        if (m_writeXPDesc) {
            dcsc = (DataColumnSpecCreator) dataColumnSpecCreators[2].get(dcsc_2_5_place);
            DataColumnProperties dcp = dcsc.createSpec().getProperties();
            HashMap<String, String> newProp = new HashMap<String, String>();
            newProp.put("has_xp_info", "true");
            dcsc.setProperties(dcp.cloneAndOverwrite(newProp));
            redoDataTableSpec[2] = true;
        }
        

        // This rearranges the column specs of port 1 in both modes. In replace mode the CT column
        // takes the ligand column's position. In include mode every input column is copied, the
        // ligand column is renamed "<name>_input", and CT is appended last. dcsc_1_1_place is
        // updated to CT's new position.
        if (m_onlyIncludeInput || m_replaceColumn) {
            DataColumnSpecCreator dcscTmp = (DataColumnSpecCreator) dataColumnSpecCreators[1].remove(0);
            int colPlaceTmp = -1;
            if (m_columnName2 != null) {
                colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
            }
            for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {
                String oldColumnName = inData[1].getDataTableSpec().getColumnSpec(inDataVal).getName();
                if (!m_onlyIncludeInput && colPlaceTmp == inDataVal) {
                    dataColumnSpecCreators[1].add(dcscTmp);
                } else {
                    DataColumnSpecCreator tmpDCSP;
                    dataColumnSpecCreators[1].add(tmpDCSP = new DataColumnSpecCreator(inData[1].getDataTableSpec().getColumnSpec(inDataVal)));
                    if (oldColumnName.equals(m_columnName2)) {
                        tmpDCSP.setName(oldColumnName + "_input");
                    }
                }
            }
            if (m_onlyIncludeInput) {
                colPlaceTmp = dataColumnSpecCreators[1].size();
                dataColumnSpecCreators[1].add(dcscTmp);
            }
            dcsc_1_1_place = colPlaceTmp;
        }
        RowIterator iterator1 = inData[1].iterator();
        String currentUID_0_6 = null;
        String currentRowID_0_6 = null;
        DataRow currentDataRow_0_6 = null;

        // create container
        BufferedDataContainer bdc[] = new BufferedDataContainer[3];
        DataColumnSpec allColumnSpecs[][] = new DataColumnSpec[3][];
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);
        int rowID = 0;
        int colID = 0;
        long prevTime_OUTPUT_0 = System.currentTimeMillis();
        logger.info("Preparing output");
        File f_0_1;
        BufferedReader br_0_1;
        String sb_string_0_1;
        
        File f_0_4;
        BufferedReader br_0_4;
        String sb_string_0_4;
        
        File f_0_5;
        BufferedReader br_0_5;
        String sb_string_0_5;
        
        File f_0_6;
        BufferedReader br_0_6;
        String sb_string_0_6;
        
        DataRow row;
        RowKey rk;
        StringBuffer sb_0_1;
        String line_0_1;
        StringBuffer sb_0_4;
        String line_0_4;
        StringBuffer sb_0_5;
        String line_0_5;
        StringBuffer sb_0_6;
        String line_0_6;
        Object cellStr;
        
        fileNumberString_0_1 = String.format("%d", 1);
        fileNumberString_0_4 = String.format("%d", 1);
        fileNumberString_0_5 = String.format("%d", 1);
        fileNumberString_0_6 = String.format("%d", 1);
        String originHostName = "";
        // One origin host name, taken from the first grid row, is written into every row of every
        // port.
        if (m_gridORIGHostNameARR_0.length > 0) {
            originHostName = m_gridORIGHostNameARR_0[0];
        } else {
            logger.warn("Problem with getting HostName, setting s_knime_grid_origin_hostname property to blank");
        }
        // With either input empty, no output loop runs. anyOutput starts true so the no-output
        // error is not raised, and a warning is set at the end.
        boolean continueToNextRow_0 = !m_emptyTable;
        boolean anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        Enumeration en;
        DataCell dc[];
        DataCell dataCell;
        HashMap<String, String> keyToTitleTMP;
        Vector allDataCells;
        int q;
        CloseableRowIterator iterator2 = null;
        HashSet<String> allRowKeys_0 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        DataRow dataRow_for_key_0;
        
        while (continueToNextRow_0) {
            hasErrorsForLine[0] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            // This uses the first unused "Row<n>" key. Because rowID also advances after each kept
            // row, keys normally run Row0, Row1, ...
            for (rk = new RowKey("Row" + rowID); allRowKeys_0.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_0.add(rk.toString());
            
            try {
                
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_0_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    // The counter advances even when the file is absent. Output file n therefore
                    // always fills output row n, and a failed subjob leaves a missing cell instead
                    // of shifting later results up a row.
                    fileNumber_0_1++;
                    fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));
                    hasErrorsForLine[0] = true;
                    if (!finished_0_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_1, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_1_place);
                        finished_0_1 = true;
                    }
                } else {
                    int sb_0_1_endplace;
                    // fileNumber counts from 1 and the grid arrays from 0. File 2 therefore reads
                    // entry 1, which belongs to grid row 2.
                    int index = fileNumber_0_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    if (m_gridORIGFileNameARR_0.length > 0) {
                        originDirectory = m_gridORIGFileNameARR_0[index];
                        // Backslashes are doubled before the path is stored as a property value,
                        // so C:\grids becomes C:\\grids.
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    sb_0_1 = new StringBuffer();
                    f_0_1 = null;
                    br_0_1 = null;
                    br_0_1 = new BufferedReader(new FileReader(
                        f_0_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_1 + "_pv.mae")));
                    allTempReaders.add(br_0_1);
                    line_0_1 = null;
                    while ((line_0_1 = br_0_1.readLine()) != null) {
                        sb_0_1.append(line_0_1 + MAEFileUtils.newline);
                    }
                    br_0_1.close();

                    sb_string_0_1 = sb_0_1.toString();
                    int sb_0_1_place = -1;
                    // When the file starts with a block holding s_m_m2io_version, everything up to
                    // the first "}" after that key is dropped and the rest is trimmed. Only the
                    // structures after the header end up in the cell.
                    if ((sb_0_1_place = sb_string_0_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_0_1_endplace = -1;
                        sb_0_1_endplace = sb_string_0_1.indexOf("}", sb_0_1_place);
                        cellStr = (sb_string_0_1.substring(sb_0_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        // Every structure in the cell gets the three s_knime_grid_* properties, so
                        // each pose records which grid it was docked against.
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_0_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_0_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_0_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_0_1++;
                    fileNumberString_0_1 = String.format("%d", new Integer(fileNumber_0_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_0_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_0_1, redoDataTableSpec, 0, dataColumnSpecCreators, dcsc_0_1_place);
                    finished_0_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            
            
            // XP descriptor text is attached only when the last cell is a Maestro value carrying
            // both Glide numbers. A pose with lignum 3 and posenum 1 looks up key "3-1".
            if (!allDataCells.isEmpty()) {
                if (allDataCells.lastElement() instanceof MaestroValue) {
                    MaestroValue mc = (MaestroValue) allDataCells.lastElement();
                    String ligNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_lignum", mc);
                    String poseNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_posenum", mc);
                    if (ligNum != null && poseNum != null) {
                        String xpInfo = xpInfoHash.get(ligNum + "-" + poseNum);
                        if (xpInfo != null) {
                            mc.setXPInfo(xpInfo);
                        }
                    }
                }
            }

            if (m_includeLog) {
                try {
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_4 + ".log")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_4++;
                        fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_4_endplace;
                        sb_0_4 = new StringBuffer();
                        f_0_4 = null;
                        br_0_4 = null;
                        br_0_4 = new BufferedReader(new FileReader(
                            f_0_4 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_4 + ".log")));
                        allTempReaders.add(br_0_4);
                        line_0_4 = null;
                        while ((line_0_4 = br_0_4.readLine()) != null) {
                            sb_0_4.append(line_0_4 + MAEFileUtils.newline);
                        }
                        br_0_4.close();
                        sb_string_0_4 = sb_0_4.toString();
                        // A log with no content counts as a missing cell and marks the row as
                        // having errors.
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_4)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_4_place = -1;
                            if ((sb_0_4_place = sb_string_0_4.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_4_endplace = -1;
                                sb_0_4_endplace = sb_string_0_4.indexOf("}", sb_0_4_place);
                                cellStr = (sb_string_0_4.substring(sb_0_4_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_4).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_4++;
                        fileNumberString_0_4 = String.format("%d", new Integer(fileNumber_0_4));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }
            }

            if (m_includeScor) {
                try {
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_5 + ".scor")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_5++;
                        fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_5_endplace;
                        sb_0_5 = new StringBuffer();
                        f_0_5 = null;
                        br_0_5 = null;
                        br_0_5 = new BufferedReader(new FileReader(
                            f_0_5 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_5 + ".scor")));
                        allTempReaders.add(br_0_5);
                        line_0_5 = null;
                        while ((line_0_5 = br_0_5.readLine()) != null) {
                            sb_0_5.append(line_0_5 + MAEFileUtils.newline);
                        }
                        br_0_5.close();
                        sb_string_0_5 = sb_0_5.toString();
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_5)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_5_place = -1;
                            if ((sb_0_5_place = sb_string_0_5.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_5_endplace = -1;
                                sb_0_5_endplace = sb_string_0_5.indexOf("}", sb_0_5_place);
                                cellStr = (sb_string_0_5.substring(sb_0_5_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_5).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_5++;
                        fileNumberString_0_5 = String.format("%d", new Integer(fileNumber_0_5));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                    // For the score column, an ArrayIndexOutOfBoundsException ends the loop. The
                    // row-count check after it recomputes the flag, though.
                    continueToNextRow_0 = false;
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }
            }

            if (m_writeReport) {
                try {
                    if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_0_6 + ".rept")).exists()) {
                        allDataCells.add(DataType.getMissingCell());
                        fileNumber_0_6++;
                        fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));
                        hasErrorsForLine[0] = true;
                    } else {
                        int sb_0_6_endplace;
                        sb_0_6 = new StringBuffer();
                        f_0_6 = null;
                        br_0_6 = null;
                        br_0_6 = new BufferedReader(new FileReader(
                            f_0_6 = new File(tmpDir + MAEFileUtils.separator + jobname +
                                "_" + fileNumberString_0_6 + ".rept")));
                        allTempReaders.add(br_0_6);
                        line_0_6 = null;
                        while ((line_0_6 = br_0_6.readLine()) != null) {
                            sb_0_6.append(line_0_6 + MAEFileUtils.newline);
                        }
                        br_0_6.close();
                        sb_string_0_6 = sb_0_6.toString();
                        if (!MAEFileUtils.hasAnyLog(sb_string_0_6)) {
                            allDataCells.add(DataType.getMissingCell());
                            hasErrorsForLine[0] = true;
                        } else {
                            int sb_0_6_place = -1;
                            if ((sb_0_6_place = sb_string_0_6.indexOf("s_m_m2io_version")) >= 0) {
                                sb_0_6_endplace = -1;
                                sb_0_6_endplace = sb_string_0_6.indexOf("}", sb_0_6_place);
                                cellStr = (sb_string_0_6.substring(sb_0_6_endplace + 1)).trim();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            } else {
                                cellStr = (sb_0_6).toString();
                                allDataCells.add(new TextFileCell(cellStr.toString()));
                            }
                        }
                        fileNumber_0_6++;
                        fileNumberString_0_6 = String.format("%d", new Integer(fileNumber_0_6));
                    }
                } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                    // Same as the score column: this exception clears the loop flag before the
                    // row-count check recomputes it.
                    continueToNextRow_0 = false;
                } catch (java.lang.OutOfMemoryError ex) {
                    this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                } catch (java.lang.Exception ex) {
                    this.logger.error("Exception: message='" + ex.getMessage() + "'");
                    this.m_isRunning = false;
                    this.m_status = "Canceled";
                    this.m_isCanceled = true;
                    this.notifyViews(this);
                    beforeCanceledException();
                    throw new Exception("Canceled");
                }
            }

            //exit if canceled
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // This flag is computed before the row is added, so a row is kept only while the port
            // holds fewer rows than the grid table has. With 3 grid rows, passes one to three add
            // Row0 to Row2, and the fourth pass sees size 3 and throws its cells away. Every pass,
            // including the discarded one, advances the file counters. When file number rowCount+1
            // is absent, that discarded pass is the one that calls
            // finishPopulatingAllPropertiesMaestro after all real files have been read.
            continueToNextRow_0 = bdc[0].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                rowID++;
                // hasErrors becomes true if any row had a missing output. hasAllErrors stays true
                // only if every row had one.
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
        }
        // The error state is raised when nothing was added for a non-empty input. The view thread
        // is joined before views are told, so its last update cannot overwrite the error status.
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_0) / (1000.0)) + " seconds");

        

        
        
        
        
        
        
        
        long prevTime_OUTPUT_1 = System.currentTimeMillis();
        logger.info("Preparing output");
        fileNumberString_1_1 = String.format("%d", 1);
        continueToNextRow_0 = !m_emptyTable;
        anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        iterator2 = null;
        HashSet<String> allRowKeys_1 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        
        while (continueToNextRow_0) {
            hasErrorsForLine[1] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            for (rk = new RowKey("Row" + rowID); allRowKeys_1.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_1.add(rk.toString());
            
            try {
                
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_1_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    fileNumber_1_1++;
                    fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));
                    hasErrorsForLine[1] = true;
                    if (!finished_1_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_1_1, redoDataTableSpec, 1, dataColumnSpecCreators, dcsc_1_1_place);
                        finished_1_1 = true;
                    }
                } else {
                    int sb_1_1_endplace;
                    int index = fileNumber_1_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    // Unlike the other two ports, the origin-directory property here takes the
                    // grid's location on this machine. For a saved cell that is the <jobname>_grid
                    // temp directory, not the cell's original location.
                    if (m_gridFileNameARR_0.length > 0) {
                        originDirectory = m_gridFileNameARR_0[index];
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    StringBuffer sb_1_1 = new StringBuffer();
                    File f_1_1 = null;
                    BufferedReader br_1_1 = null;
                    br_1_1 = new BufferedReader(new FileReader(
                        f_1_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_1_1 + "_pv.mae")));
                    allTempReaders.add(br_1_1);
                    Iterator allCts_1_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_1_1, f_1_1, false, false, 1, 1);
                    while (allCts_1_1.hasNext()) {
                        sb_1_1.append(allCts_1_1.next());
                    }
                    

                    String sb_string_1_1 = null;
                    sb_string_1_1 = sb_1_1.toString();
                    int sb_1_1_place = -1;
                    if ((sb_1_1_place = sb_string_1_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_1_1_endplace = -1;
                        sb_1_1_endplace = sb_string_1_1.indexOf("}", sb_1_1_place);
                        cellStr = (sb_string_1_1.substring(sb_1_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_1_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_1_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_1_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_1_1++;
                    fileNumberString_1_1 = String.format("%d", new Integer(fileNumber_1_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_1_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_1_1, redoDataTableSpec, 1, dataColumnSpecCreators, dcsc_1_1_place);
                    finished_1_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            
            
            //exit if canceled
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // Same rule as the first port: one output row per grid row, plus one extra pass whose
            // cells are discarded.
            continueToNextRow_0 = bdc[1].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[1].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[1]) {
                    hasErrors[1] = true;
                }
                if (hasAllErrors[1] && !hasErrorsForLine[1]) {
                    hasAllErrors[1] = false;
                }
            }
        }
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_1) / (1000.0)) + " seconds");

        

        
        
        
        
        
        
        
        long prevTime_OUTPUT_2 = System.currentTimeMillis();
        logger.info("Preparing output");
        fileNumberString_2_1 = String.format("%d", 1);
        continueToNextRow_0 = !m_emptyTable;
        anyOutput_0 = m_emptyTable;
        rowID = 0;
        colID = 0;
        iterator2 = null;
        HashSet<String> allRowKeys_2 = new HashSet<String>();
        if (inData.length > 0) {
            iterator2 = inData[0].iterator();
        }
        
        while (continueToNextRow_0) {
            hasErrorsForLine[2] = false;
            allDataCells = new Vector();
            dataRow_for_key_0 = null;
            if (iterator2 != null) {
                if (iterator2.hasNext()) {
                    dataRow_for_key_0 = iterator2.next();
                }
            }
            

            for (rk = new RowKey("Row" + rowID); allRowKeys_2.contains(rk.toString()); rk = new RowKey("Row" + rowID)) {
                rowID++;
            }
            allRowKeys_2.add(rk.toString());
            
            try {
                
                if (!(new File(tmpDir + MAEFileUtils.separator + jobname +
                        "_" + fileNumberString_2_1 + "_pv.mae")).exists()) {
                    allDataCells.add(DataType.getMissingCell());
                    
                    
                    fileNumber_2_1++;
                    fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
                    hasErrorsForLine[2] = true;
                    if (!finished_2_1) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_2_1, redoDataTableSpec, 2, dataColumnSpecCreators, dcsc_2_1_place);
                        finished_2_1 = true;
                    }
                } else {
                    int sb_2_1_endplace;
                    int index = fileNumber_2_1 - 1;
                    String originDirectory = "";
                    String gridPrefix = "";
                    if (m_gridORIGFileNameARR_0.length > 0) {
                        // The origin directory always comes from the first grid row, while the
                        // prefix still follows the current row through index.
                        originDirectory = m_gridORIGFileNameARR_0[0];
                        originDirectory = originDirectory.replace("\\", "\\\\");
                    } else {
                        logger.warn("Problem with setting s_knime_grid_origin_directory, setting property to blank");
                    }
                    if (m_gridPrefixARR_0.length > 0) {
                        gridPrefix = m_gridPrefixARR_0[index];
                    } else {
                        logger.warn("Problem with setting s_knime_grid_prefix, setting property to blank");
                    }
                    StringBuffer sb_2_1 = new StringBuffer();
                    File f_2_1 = null;
                    BufferedReader br_2_1 = null;
                    br_2_1 = new BufferedReader(new FileReader(
                        f_2_1 = new File(tmpDir + MAEFileUtils.separator + jobname +
                            "_" + fileNumberString_2_1 + "_pv.mae")));
                    allTempReaders.add(br_2_1);
                    Iterator allCts_2_1 = MAEFileUtils.parseBufferReaderForCTsIterator(exec, br_2_1, f_2_1, false, true, 2, 1000000);
                    while (allCts_2_1.hasNext()) {
                        sb_2_1.append(allCts_2_1.next());
                    }
                    

                    String sb_string_2_1 = null;
                    sb_string_2_1 = sb_2_1.toString();
                    int sb_2_1_place = -1;
                    if ((sb_2_1_place = sb_string_2_1.indexOf("s_m_m2io_version")) >= 0) {
                        sb_2_1_endplace = -1;
                        sb_2_1_endplace = sb_string_2_1.indexOf("}", sb_2_1_place);
                        cellStr = (sb_string_2_1.substring(sb_2_1_endplace + 1)).trim();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_2_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    } else {
                        cellStr = (sb_2_1).toString();
                        String ctString = cellStr.toString();

                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_directory", originDirectory, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_prefix", gridPrefix, ctString);
                        ctString = MAEFileUtils.addOrUpdatePropertyInAllCTsInMAEString("s_knime_grid_origin_hostname", originHostName, ctString);

                        MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(ctString, allProps_2_1, this.m_exec, logger, tmpDirF, allTempFiles);
                        allDataCells.add(MAEFileUtils.createMaestroInstance(ctString, null, logger));
                    }
                    
                    fileNumber_2_1++;
                    fileNumberString_2_1 = String.format("%d", new Integer(fileNumber_2_1));
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException exc) {
                if (!finished_2_1) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps_2_1, redoDataTableSpec, 2, dataColumnSpecCreators, dcsc_2_1_place);
                    finished_2_1 = true;
                }
            } catch (java.lang.OutOfMemoryError ex) {
                this.logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            } catch (java.lang.Exception ex) {
                this.logger.error("Exception: message='" + ex.getMessage() + "'");
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }

            
            
            if (!allDataCells.isEmpty()) {
                if (allDataCells.lastElement() instanceof MaestroValue) {
                    MaestroValue mc = (MaestroValue) allDataCells.lastElement();
                    String ligNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_lignum", mc);
                    String poseNum = MAEFileUtils.getPropertyFromMAECell("i_i_glide_posenum", mc);
                    if (ligNum != null && poseNum != null) {
                        String xpInfo = xpInfoHash.get(ligNum + "-" + poseNum);
                        if (xpInfo != null) {
                            mc.setXPInfo(xpInfo);
                        }
                    }
                }
            }
            // The pose cell is taken off the front of the row. In replace mode it goes into the
            // ligand column's position; in include mode it is appended after all input columns.
            if (m_onlyIncludeInput || m_replaceColumn) { //output all previous columns from matching input row
                if (!allDataCells.isEmpty()) {
                    keyToTitleTMP = keyToTitle_0_0;
                    dataCell = (DataCell) allDataCells.remove(0);
                    if (!dataCell.isMissing()) {
                        String dataCellKey = MAEFileUtils.getKeyString(dataCell);
                        MAEFileUtils.stripTitleDelimiter(dataCellKey);

                        // The ligand table moves on to its next row only when the pose's key
                        // differs from the current row's id. Consecutive poses with the same key
                        // therefore reuse one input row.
                        if (currentRowID_0_6 == null || !currentRowID_0_6.equals(dataCellKey)) {
                            if (iterator1.hasNext()) {
                                currentDataRow_0_6 = iterator1.next();
                                currentUID_0_6 = keyToTitleTMP.get(currentDataRow_0_6.getKey().toString());
                                currentRowID_0_6 = MAEFileUtils.stripTitleDelimiter(currentUID_0_6);
                            }
                        }
                    } else {
                        if (iterator1.hasNext()) {
                            currentDataRow_0_6 = iterator1.next();
                            currentUID_0_6 = keyToTitleTMP.get(currentDataRow_0_6.getKey().toString());
                            currentRowID_0_6 = MAEFileUtils.stripTitleDelimiter(currentUID_0_6);
                        } else {
                            currentDataRow_0_6 = null;
                        }
                    }
                    if (currentDataRow_0_6 != null) {
                        int colPlaceTmp = -1;
                        if (m_columnName2 != null) {
                            colPlaceTmp = inData[1].getDataTableSpec().findColumnIndex(m_columnName2);
                        }
                        for (int inDataVal = 0; inDataVal < inData[1].getDataTableSpec().getNumColumns(); inDataVal++) {
                            if (!m_onlyIncludeInput && inDataVal == colPlaceTmp) {
                                allDataCells.add(dataCell);
                            } else {
                                allDataCells.add(currentDataRow_0_6.getCell(inDataVal));
                            }
                        }
                        if (m_onlyIncludeInput) {
                            allDataCells.add(dataCell);
                        }
                    }
                }
            }

            //exit if canceled
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                this.m_isRunning = false;
                this.m_status = "Canceled";
                this.m_isCanceled = true;
                this.notifyViews(this);
                beforeCanceledException();
                throw new Exception("Canceled");
            }
            // Same rule as the first port: one output row per grid row, plus one extra pass whose
            // cells are discarded.
            continueToNextRow_0 = bdc[2].size() < inData[0].getRowCount();

            if (continueToNextRow_0) {
                anyOutput_0 = true;
                dc = new DataCell[allDataCells.size()];
                q = 0;
                en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                row = new DefaultRow(rk, dc);
                bdc[2].addRowToTable(row);
                rowID++;
                if (hasErrorsForLine[2]) {
                    hasErrors[2] = true;
                }
                if (hasAllErrors[2] && !hasErrorsForLine[2]) {
                    hasAllErrors[2] = false;
                }
            }
        }
        if (!anyOutput_0) {
            JobHostManager.checkScriptsVariable(logger);
            this.m_isComplete = false;
            this.m_isCanceled=false;
            this.m_isRunning=false;
            this.m_isError=true;
            this.m_status="Error";
            if (this.m_thread[0] != null) {
                if (this.m_thread[0].isAlive()) {
                    this.m_thread[0].join();
                }
            }
            this.notifyViews(this);
            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            throw new Exception("Output files not found.");
        }
        logger.info("Finished preparing output: time " + ((System.currentTimeMillis() - prevTime_OUTPUT_2) / (1000.0)) + " seconds");

        

        
        
        
        
        
        // Tables whose spec was flagged for rebuilding get columns from the collected property
        // sets before being returned.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);
        // check to remove temporary files
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        // All files starting with the job name are removed, along with the listed temp files, but
        // only when the delete.temp preference is on.
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '" + jobname + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
            
        }
        
        // The three tables are still returned when an input was empty, with a warning instead of
        // an error.
        if (m_emptyTable) {
            this.setWarningMessage("No output found");
        }
        

        exec.setProgress(1.0, "Finished");
        this.m_isRunning=false;
        this.m_status="Finished";
        this.m_isComplete = true;
        this.notifyViews(this);
        // m_exec is cleared after the final status, and the view thread and exec thread check it
        // for null before use.
        this.m_exec = null;
        this.m_endOfExecutionTime = System.currentTimeMillis();
        
        return outputBT;
    }



}
