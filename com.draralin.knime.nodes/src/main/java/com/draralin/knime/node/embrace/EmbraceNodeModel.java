/*
 * Runs an external minimization of a receptor together with each ligand taken from one KNIME input
 * table, and turns the results into one output table. configure picks a MaestroValue-compatible
 * column and builds the output spec: a CT column, plus a Log column when the log is included.
 * execute writes one input file per ligand row into the temp directory, and a background thread
 * then writes a job list and a job-files list and launches the runner, while a second thread runs
 * MAEFileUtils.waitForExecThreadAndUpdateViews. Once the runner ends, execute reads the numbered
 * output and log files back in ligand order. The random job name links every file of a run, and
 * the status flags inherited from SchroNodeModel carry the state that views and saveInternals see.
 */
package com.draralin.knime.node.embrace;

import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.maestro.MaestroValue;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.FFLDUtils;
import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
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
import java.util.List;
import java.util.Vector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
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

/**
 * Node model for the Embrace minimization. The first row of the selected
 * Maestro column of the input table is taken as the receptor, every further
 * row as a ligand; each ligand is minimized together with the receptor.
 */
public class EmbraceNodeModel extends SchroNodeModel {

    /**
     * Set to this at the end of the constructor. Inside the anonymous Thread subclasses in
     * execute, this names the thread, so they use this field whenever MAEFileUtils needs the node
     * model.
     */
    EmbraceNodeModel thisObj = null;

    static String nodeName = "Embrace";

    /**
     * Formats the current time with the pattern "HH:mm:ss MM.dd.yyyy", so hours, minutes and
     * seconds come before month, day and year. If building or applying that pattern throws, the
     * locale's SHORT date and LONG time format is used instead.
     */
    static String getDateString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ex) {
            //just in case
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        }
    }

    /**
     * One-element arrays, sized for the single executable this node runs. They are arrays rather
     * than plain fields so the same objects can be handed to the MAEFileUtils helpers and read
     * back after those helpers set their elements.
     */
    Process[] procs = new Process[1];
    boolean[] useWinRun = new boolean[1];
    boolean[] useWinSh = new boolean[1];
    boolean[] useWinNothing = new boolean[1];
    boolean[] executableHasViewThatReadsFromStream = new boolean[1];
    /**
     * Per-view bookkeeping arrays. The constructor gives each of them length zero, and they are
     * passed as they are to the MAEFileUtils view helpers.
     */
    int viewStreamFromExec[];
    int addToViewStreamFromExec[];
    int viewStream[];
    int addToViewStream[];
    int addToViewStreamViewNumber[];
    boolean viewIsStream[];
    boolean addToViewIsStream[];
    File viewFiles[];
    File addToViewFiles[];

    /**
     * Delegates the clearing of process procNum and of its view data to MAEFileUtils.clearProc,
     * and calls notifyViews only when that helper returns true.
     */
    public void clearProc(int procNum) {
        boolean shouldNotify = MAEFileUtils.clearProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, execISout, execISerr, logger, procNum);
        if (shouldNotify) {
            notifyViews(this);
        }
    }

    /**
     * Hands every view, stream and process array, including procs, to MAEFileUtils.reloadProc for
     * process procNum. Unlike clearProc, it does not notify the views itself.
     */
    public void reloadProc(int procNum) {
        MAEFileUtils.reloadProc(viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, addToViewStream, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs, procNum);
    }
    // user settings
    // CFG_SETTING Specifies if the node has a warning message
    static String CFG_HAS_ERRORS = "has_errors";
    /**
     * Set at the end of execute when any output row had a missing cell. It is saved with the
     * settings so loadValidatedSettingsFrom can restore the warning message after reloading.
     */
    boolean m_hasErrors;
    // CFG_SETTING Specifies the selected column to use with Embrace
    static String CFG_COLUMN_NAME = "column_name";
    /**
     * The input column that supplies both the receptor (first row) and the ligands (later rows).
     * configure clears it when the column is gone from the input and, when it is empty, picks the
     * first MaestroValue-compatible column.
     */
    String m_columnName;
    String m_fn_columnName;
    // CFG_SETTING Specifies to include the Embrace log
    static String CFG_INCLUDE_LOG = "include_log";
    /**
     * Adds a Log column after CT. configure and execute each build the column list in the same
     * order, so both must read this flag the same way.
     */
    boolean m_includeLog;
    // CFG_SETTING Specifies the forcefield
    static String CFG_FORCE_FIELD = "forcefield";
    /**
     * Force fields accepted for this node. loadValidatedSettingsFrom passes the stored value and
     * this list to FFLDUtils.validateFFLD.
     */
    static final List<String> m_allowedFFLDs = FFLDUtils.getFFLDs(FFLDUtils.FFLDNode.EMBRACE_MINIMIZATION);
    /**
     * Starts as FFLDUtils.getDefault(). On each run it is turned into the command-line value by
     * FFLDUtils.getFFLDValueForCommandline before being passed as --forcefield.
     */
    String m_forceField;
    // CFG_SETTING Specifies the solvent model
    static String CFG_SOLVENT = "solvent";
    String m_solvent;
    // CFG_SETTING Specifies the electrostatics treatment
    static String CFG_ELECTRO = "electrostatic_treatment";
    /**
     * execute maps exactly three labels to command-line codes: "Constant dielectric" to constant,
     * "Distance-dependent" to distance, and "Force field defined" to forcefield. Any other text
     * leaves the --electrostatics value empty.
     */
    String m_electrostatics;
    // CFG_SETTING Specifies the dielectric constant
    static String CFG_DIELECTRIC_CONSTANT = "dielectric_constant";
    public String m_dielectricConstant;
    // CFG_SETTING Specifies the partial charge type
    static String CFG_CHARGE_TYPE = "charge_type";
    /**
     * Only the exact text "Structure File" makes execute pass --CHGF=true. Null or any other value
     * gives false.
     */
    String m_chargeType;
    // CFG_SETTING Specifies the cutoff values
    static String CFG_CUTOFF_TYPE = "cutoff_type";
    /**
     * One of "Normal", "Extended", "None" or "User-defined". Only "User-defined" adds the three
     * EXNB options built from the cutoff fields below.
     */
    String m_cutoffType;
    // CFG_SETTING If user-defined cutoff is selected, specifies Van der Waals
    static String CFG_VAN_DER_WAALS = "van_der_waals";
    /**
     * The van der Waals, electrostatic and H-bond cutoffs are kept as strings and pasted unchanged
     * into the command line, and only when the cutoff type is "User-defined". No numeric check is
     * made here.
     */
    public String m_vanDerWaals;
    // CFG_SETTING If user-defined cutoff is selected, specifies electrostatic
    static String CFG_ELECTRO_CUTOFF = "electrostatic_cutoff";
    public String m_electroCutoff;
    // CFG_SETTING If user-defined cutoff is selected, specifies H-bond
    static String CFG_HBOND_CUTOFF = "hbond_cutoff";
    public String m_hbondCutoff;
    // CFG_SETTING Specifies the .sbc file to use
    static String CFG_SBC_FILE_NAME = "sbc_file_name";
    /**
     * configure requires a non-blank name to point to an existing regular file. On load, a "file"
     * URL is turned into a path, and execute passes the name through MAEFileUtils.convertFileName
     * before adding --sbc-file.
     */
    String m_sbcFileName;
    // CFG_SETTING Specifies the minimization method
    static String CFG_METHOD_TYPE = "method_type";
    /**
     * Passed unchanged as --minimization-algorithm. loadValidatedSettingsFrom renames the stored
     * value "TNNCG" to "TNCG".
     */
    String m_methodType;
    // CFG_SETTING Specifies the maximum number of minimization steps
    static String CFG_MAX_ITERATIONS = "max_iterations";
    /**
     * Passed unchanged as --minimization-steps, so any text entered here reaches the command line
     * as it is.
     */
    public String m_maxIterations;
    // CFG_SETTING Specifies the convergence option
    static String CFG_CONVERGE_ON = "convergence_type";
    /**
     * Lower-cased before use, so the default "Gradient" becomes
     * --minimization-convergence-type=gradient.
     */
    String m_convergeOn;
    // CFG_SETTING Specifies the convergence threshold
    static String CFG_CONVERGENCE_THRESHOLD = "convergence_threshold";
    public String m_convThreshold;
    // CFG_SETTING Specifies to use energy difference (binding energy) mode
    static String CFG_ENERGY_DIFF_MODE = "energy_diff_mode";
    /**
     * When true, execute passes --mbae-energy-mode=ediff; when false, it passes interaction.
     */
    boolean m_energyDiffMode;
    // CFG_SETTING Specifies to use interaction energy mode
    static String CFG_INTERACTION_ENERGY_MODE = "interaction_energy_mode";
    boolean m_interactionEnergyMode;
    // CFG_SETTING Specifies to include complexes
    static String CFG_COMPLEXES_ONLY = "complexes_only";
    /**
     * execute checks complexes first, then ligands: complexes-only gives --mbae-save=complexes,
     * ligands-only gives ligands, and when both are false it gives all. When both are true,
     * complexes wins.
     */
    boolean m_complexesOnly;
    // CFG_SETTING Specifies to include ligands
    static String CFG_LIGANDS_ONLY = "ligands_only";
    boolean m_ligandsOnly;
    // CFG_SETTING Specifies to include receptor-ligand complexes
    static String CFG_RECEPTOR_LIGANDS = "receptor_ligand_complexes";
    boolean m_receptorLigands;
    // CFG_SETTING Specifies the job name
    static String CFG_JOB_NAME = "jobname";
    /**
     * Overwritten at the start of each execute with "mm_embrace_job_" plus five random characters.
     * Every temp, input, output and log file of a run starts with it, and releaseTempResources
     * deletes files by this prefix.
     */
    public String m_jobname;
    //end CFG_SETTINGs
    // data members
    public static NodeLogger logger = NodeLogger.getLogger(EmbraceNodeModel.class);
    /**
     * Per-view text arrays, all created with length zero in the constructor.
     * MAEFileUtils.logViewsOnError and the update helpers receive them as they are.
     */
    public boolean[] viewShouldLogOnError;
    public boolean viewTextIsHTML[];
    public String[] beforeViewText;
    public String[] viewText;
    public String[] afterViewText;
    /**
     * Time in milliseconds, from System.currentTimeMillis, at which the last successful execute
     * finished. It stays 0 until then.
     */
    public long m_endOfExecutionTime;
    public InputStream viewFilesIS[];
    public InputStream viewFilesIS2[];
    public InputStream addToViewFilesIS[];
    public InputStream addToViewFilesIS2[];
    /**
     * Stdout and stderr streams of the one executable, one slot each. releaseTempResources closes
     * them through MAEFileUtils.closeAllViewInputStreams.
     */
    public InputStream execISout[];
    public InputStream execISerr[];
    /**
     * Holds the view-update thread started in execute. The cancel and no-output paths join it
     * while it is alive; execute drops the reference once the runner thread has finished.
     */
    Thread m_thread[];
    /**
     * Runner-process slot shared with MAEFileUtils.waitForExecThreadAndUpdateViews. The runner
     * thread fills it after the runner ends, and execute clears it before starting the update
     * thread and again after the join.
     */
    public Process m_procArr[];

    /**
     * Constructor for the node model.
     */
    protected EmbraceNodeModel() {
        // One input port and one output port, matching the single input table read in execute and
        // the single spec returned by configure.
        super(1, 1);

        //initialize array defining working dir for executables
        useWinSh[0] = false;
        useWinNothing[0] = false;
        //initialize array defining if a executable is a child of a view
        //that uses a stream as input
        executableHasViewThatReadsFromStream[0] = false;
        //initialize array
        viewStreamFromExec = new int[0];
        addToViewStreamFromExec = new int[0];
        viewStream = new int[0];
        addToViewStream = new int[0];
        addToViewStreamViewNumber = new int[0];
        viewIsStream = new boolean[0];
        addToViewIsStream = new boolean[0];
        viewFiles = new File[0];
        addToViewFiles = new File[0];
        m_hasErrors = false;

        // initialize user settings
        m_columnName = "";
        m_fn_columnName = "";
        m_includeLog = false;
        m_forceField = FFLDUtils.getDefault();
        m_solvent = "Water";
        m_electrostatics = "Constant dielectric";
        m_dielectricConstant = "1.0";
        m_chargeType = "Force field";
        m_cutoffType = "Extended";
        m_vanDerWaals = "8.0";
        m_electroCutoff = "20.0";
        m_hbondCutoff = "4.0";
        m_sbcFileName = "";
        m_methodType = "PRCG";
        m_maxIterations = "500";
        m_convergeOn = "Gradient";
        m_convThreshold = "0.0500";
        m_energyDiffMode = true;
        m_interactionEnergyMode = false;
        m_complexesOnly = true;
        m_ligandsOnly = false;
        m_receptorLigands = false;
        m_jobname = "";

        viewShouldLogOnError = new boolean[0];
        //initialize the set of strings associated with the view
        viewTextIsHTML = new boolean[0];
        beforeViewText = new String[0];
        viewText = new String[0];
        afterViewText = new String[0];

        m_endOfExecutionTime = 0;

        for (int i = 0; i < 0; i++) {
            beforeViewText[i] = "";
            viewText[i] = "";
            afterViewText[i] = "";
            viewTextIsHTML[i] = false;
            viewShouldLogOnError[i] = false;
        }

        viewFilesIS = new InputStream[0];
        viewFilesIS2 = new InputStream[0];
        addToViewFilesIS = new InputStream[0];
        addToViewFilesIS2 = new InputStream[0];

        // Only the stdout and stderr arrays get one slot. This matches the one process in procs,
        // while the view stream arrays stay empty.
        execISout = new InputStream[1];
        execISerr = new InputStream[1];

        m_thread = new Thread[1];
        m_thread[0] = null;
        m_procArr = new Process[1];
        m_procArr[0] = null;

        // Must come last so the threads and helpers that use thisObj see a fully set-up model.
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        //HashMap that associates to a SMILES column (String) the associated
        //Maestro column (String)
        //exactly one HashMap for every output table
        final HashMap<String, String>[] smilesColToMolCol = new HashMap[1];

        for (int i = 0; i < 1; i++) {
            //create new HashMap that associates to a SMILES column (String)
            //the associated Maestro column (String)
            smilesColToMolCol[i] = new HashMap<String, String>();
        }

        final String newline = MAEFileUtils.newline;
        // Empties the inherited job-id list so ids from an earlier run are not carried into this
        // one.
        allJobIdsToWaitFor.removeAllElements();

        // Every temp file and reader created during the run is registered here.
        // releaseTempResources can then close the readers and, when the delete.temp preference is
        // on, delete the files, on the error, cancel and success paths alike.
        final Vector<File> allTempFiles = new Vector<File>();
        final Vector<Reader> allTempReaders = new Vector<Reader>();

        //do we have a valid license?
        if (!DraralinUIPlugin.getHasLicense()) {
            //no!
            throw new Exception("License is not correctly set");
        }

        // All input files, job lists, status files and outputs live in this directory, so it must
        // already exist and be a directory. It is read from the temp.dir preference, and nothing
        // here creates it.
        final String tmpDirPath = DraralinUIPlugin.getDefault().getPreferenceStore().getString("temp.dir");
        final File tmpDirFile = new File(tmpDirPath);
        if (!tmpDirFile.exists() || !tmpDirFile.isDirectory()) {
            //tempDir path did not exist!
            throw new Exception("Temporary Directory '" + tmpDirPath + "' does not exist, please double check this setting in the Properties dialog box under KNIME->Draralin");
        }

        int tempViewnum;
        for (tempViewnum = 0; tempViewnum < 0; tempViewnum++) {
            beforeViewText[tempViewnum] = "";
            viewText[tempViewnum] = "";
            afterViewText[tempViewnum] = "";
            viewTextIsHTML[tempViewnum] = false;
        }
        String draralinEnv = MAEFileUtils.getenv("DRARALIN");
        // Before throwing, the status flags are set to the error state and the views are notified,
        // so the node reports "Error" rather than a stale running state.
        if (draralinEnv == null) {
            //DRARALIN env var not set
            Exception e = new FileNotFoundException("DRARALIN variable not set");
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            notifyViews(this);
            throw e;
        }
        // The variable's value plus a path separator. It prefixes the run command on non-Windows
        // systems.
        final String draralinVar = draralinEnv + MAEFileUtils.separator;

        // Every file name of the run is derived from this job name J. Input files are J_in_n.mae,
        // per-ligand jobs are J_n, outputs are read from J_n-out.mae and logs from J_n.log, where
        // n counts ligands from 1.
        m_jobname = "mm_embrace_job_" + MAEFileUtils.randomAsciiString(5);
        // A final local copy so the anonymous runner thread can capture the job name; it matches
        // the value just set.
        final String jobnameFinal = m_jobname;

        // An unknown electrostatics label leaves the code empty, so the command line then carries
        // "--electrostatics=" with no value.
        String electrostaticsCode = "";
        if (m_electrostatics.equals("Constant dielectric")) {
            electrostaticsCode = "constant";
        } else if (m_electrostatics.equals("Distance-dependent")) {
            electrostaticsCode = "distance";
        } else if (m_electrostatics.equals("Force field defined")) {
            electrostaticsCode = "forcefield";
        }
        final String electrostaticsCodeFinal = electrostaticsCode;

        final String useCharges;
        // The null check lets a missing charge type fall back to "false" instead of throwing.
        if (m_chargeType != null && m_chargeType.equals("Structure File")) {
            useCharges = "true";
        } else {
            useCharges = "false";
        }

        // A name that is blank or all whitespace counts as unset, so no --sbc-file option is
        // added.
        final boolean sbcFileNameIsSet = m_sbcFileName != null && m_sbcFileName.trim().length() > 0;

        final String mbaeEnergyMode;
        if (m_energyDiffMode) {
            mbaeEnergyMode = "ediff";
        } else {
            mbaeEnergyMode = "interaction";
        }

        final String mbaeSaveMode;
        if (m_complexesOnly) {
            mbaeSaveMode = "complexes";
        } else if (m_ligandsOnly) {
            mbaeSaveMode = "ligands";
        } else {
            mbaeSaveMode = "all";
        }

        // With a null or unrecognized cutoff type, --non-bonded-cutoffs gets an empty value and no
        // EXNB options are added, the same as for the three preset types.
        String nonBondedCutoffs = "";
        boolean userDefinedBondedCutoffs = false;
        if (m_cutoffType != null) {
            if (m_cutoffType.equals("Normal")) {
                nonBondedCutoffs = "normal";
                userDefinedBondedCutoffs = false;
            } else if (m_cutoffType.equals("Extended")) {
                nonBondedCutoffs = "extended";
                userDefinedBondedCutoffs = false;
            } else if (m_cutoffType.equals("None")) {
                nonBondedCutoffs = "none";
                userDefinedBondedCutoffs = false;
            } else if (m_cutoffType.equals("User-defined")) {
                nonBondedCutoffs = "user";
                userDefinedBondedCutoffs = true;
            }
        }
        final String nonBondedCutoffsFinal = nonBondedCutoffs;
        final boolean userDefinedBondedCutoffsFinal = userDefinedBondedCutoffs;

        final String sbcFileName = MAEFileUtils.convertFileName(m_sbcFileName);

        final String convergeOnStr = m_convergeOn.toLowerCase();

        // Ligands are numbered from 1. Input table row 2 becomes ligand 1, and that number is used
        // in its file names and in ligandFiles[0].
        int rowNumber = 1;
        // An empty table is rejected because row 1 must be the receptor. A table with one row
        // passes, leaving ligandFiles with length 0.
        if (inData[0].getRowCount() < 1) {
            throw new Exception("Input table is empty, the first row must contain the receptor");
        }
        // Holds one bare file name per ligand row. For example, an input table of 4 rows gives 3
        // entries, at indices 0 to 2.
        String ligandFiles[] = new String[inData[0].getRowCount() - 1];

        RowIterator ri = inData[0].iterator();
        // configure rejects settings whose column is absent or not MaestroValue-compatible, so the
        // index found here is expected to point at that column.
        int colIdx = inData[0].getDataTableSpec().findColumnIndex(m_columnName);

        // NOTE treat first row as the protein (receptor)
        DataRow dr;
        MaestroValue protein = null;
        if (ri.hasNext()) {
            dr = ri.next();

            // The receptor cell is taken once from the first row and then written into every
            // ligand's input file below.
            protein = (MaestroValue) dr.getCell(colIdx);
        }

        // Now we parse the rest of the rows as ligands
        while (ri.hasNext()) {
            dr = ri.next();
            // For the ligand from table row k+1 the file is tmpDir/J_in_k.mae. For example, the
            // third table row gives J_in_2.mae.
            File inputFile = new File(tmpDirFile + MAEFileUtils.separator + m_jobname + "_in_" + rowNumber + ".mae");
            logger.info("Preparing input file '" + inputFile.toString() + "'");
            // Deletion happens on JVM exit, and the file is also added to allTempFiles so
            // releaseTempResources can remove it earlier.
            inputFile.deleteOnExit();

            FileWriter inputWriter = new FileWriter(inputFile);
            allTempFiles.add(inputFile);

            // Each input file starts with this header block. The output reader later looks for
            // "s_m_m2io_version" and keeps only what follows the first closing brace after it.
            inputWriter.write("{" + newline);
            inputWriter.write("  s_m_m2io_version" + newline);
            inputWriter.write("  :::" + newline);
            inputWriter.write("  2.0.0" + newline);
            inputWriter.write("}" + newline + newline);

            // write receptor
            inputWriter.write(protein.toString() + newline);

            // A missing ligand cell still yields a file, holding just the header and the receptor.
            // The row keeps its number, so the numbering of the files after it does not shift.
            DataCell cell = dr.getCell(colIdx);
            if(!cell.isMissing()) {
                // write ligand
                inputWriter.write(cell.toString() + newline);
            }

            inputWriter.close();

            // Only the bare name is stored. The job-files list and the command line refer to files
            // by these names relative to tmpDir, the directory they were written to.
            ligandFiles[rowNumber - 1] = m_jobname + "_in_" + rowNumber + ".mae";

            rowNumber++;

            // The cancel check runs after each input file. On cancel, the flags are set, the
            // update thread is joined if it is alive, view text is logged, beforeCanceledException
            // is called, and "Canceled" is thrown.
            boolean isCan = false;
            try {
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                JobHostManager.checkScriptsVariable(logger);
                if (m_thread[0] != null && m_thread[0].isAlive()) {
                    m_thread[0].join();
                }
                notifyViews(this);

                MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);

                beforeCanceledException();

                throw new Exception("Canceled");
            }
        }

        // Stored so the runner thread and the stop thread can check for cancellation. It is reset
        // to null only at the end of a successful run.
        m_exec = exec;

        // A final one-element array, so the anonymous runner thread can rebuild the command string
        // for each ligand.
        final String[] cmdlines = new String[1];

        final File tmpDir = tmpDirFile;

        // hasErrors becomes true once any output row has a missing cell. hasAllErrors starts true
        // and is cleared by the first row without one. hasErrorsForLine is reset for each row.
        final boolean[] hasErrors = new boolean[1];
        final boolean[] hasAllErrors = new boolean[1];
        final boolean[] hasErrorsForLine = new boolean[1];

        //reset has errors
        for (int errNum = 0; errNum < 1; errNum++) {
            hasErrors[errNum] = false;
            hasAllErrors[errNum] = true;
            hasErrorsForLine[errNum] = false;
        }

        //reset all the processes
        for (int procNum = 0; procNum < 1; procNum++) {
            procs[procNum] = null;
        }

        //reset views that read from the executables
        for (int viewStreamCount = 0; viewStreamCount < 0; viewStreamCount++) {
            viewStreamFromExec[viewStreamCount] = 0;
            viewStream[viewStreamCount] = 0;
            viewIsStream[viewStreamCount] = false;
            viewFiles[viewStreamCount] = null;
        }

        //reset views that read from the appended views
        for (int addViewStreamCount = 0; addViewStreamCount < 0; addViewStreamCount++) {
            addToViewStreamFromExec[addViewStreamCount] = 0;
            addToViewStream[addViewStreamCount] = 0;
            addToViewStreamViewNumber[addViewStreamCount] = 0;
            addToViewFiles[addViewStreamCount] = null;
            addToViewIsStream[addViewStreamCount] = false;
        }

        // Carries an IOException out of the runner thread. execute rethrows it after joining,
        // because an exception thrown inside run() would not reach the caller.
        final IOException[] rThreadIOE = new IOException[1];
        // Writes the job-files list and a job list, then launches the runner on the host given by
        // m_hostname and waits for it. It stores the runner process in m_procArr[0] only if the
        // run gets that far.
        Thread rThread = new Thread() {
            @Override
            public void run() {
                try {
                    Process proc = null;
                    int i = 1;

                    // The script is put in place before any command line is built, since
                    // MAEFileUtils.prepareScriptCmd names it in every command.
                    MAEFileUtils.loadFileToScriptTempIfNotExists("mmodCLI.py", logger);

                    i = 1;

                    logger.info("Starting to execute " + ligandFiles.length + " Rows...");
                    long prevAllTime = System.currentTimeMillis();

                    // Job Files stuff
                    File jobFilesFile = File.createTempFile(jobnameFinal, "_jobfiles.dat", tmpDir);
                    jobFilesFile.deleteOnExit();
                    allTempFiles.add(jobFilesFile);
                    jobfiles_filename = jobFilesFile.getAbsolutePath();

                    File jobListFile = File.createTempFile(jobnameFinal, "_joblist.cmd", tmpDir);
                    jobListFile.deleteOnExit();
                    allTempFiles.add(jobListFile);
                    joblist_filename = jobListFile.getAbsolutePath();

                    FileWriter jobListWriter = new FileWriter(jobListFile);
                    FileWriter jobFilesWriter = new FileWriter(jobFilesFile);

                    // One pass per ligand. A command line is built each time, but only the first
                    // one goes into the job list; the job-files list gets one line per ligand, and
                    // --files-from passes that list to the command.
                    for (int rn = 0; rn < ligandFiles.length; rn++) {
                        long prevTime = System.currentTimeMillis();

                        int inFileNum = i;

                        // cmdlines
                        cmdlines[0] = MAEFileUtils.prepareScriptCmd("mmodCLI.py") + " --generate-cmdline --protocol=mbaemini ";
                        cmdlines[0] += " --forcefield=" + FFLDUtils.getFFLDValueForCommandline(FFLDUtils.FFLDNode.EMBRACE_MINIMIZATION, m_forceField);
                        cmdlines[0] += " --solvent=" + m_solvent;
                        cmdlines[0] += " --electrostatics=" + electrostaticsCodeFinal;
                        cmdlines[0] += " --dielectric-constant=" + m_dielectricConstant;
                        // Per-ligand job name J_n, where n runs from 1. The output reader opens
                        // J_n-out.mae and J_n.log with the same n.
                        cmdlines[0] += " --jobname=" + jobnameFinal + "_" + inFileNum;
                        cmdlines[0] += " --CHGF=" + useCharges;
                        cmdlines[0] += " --non-bonded-cutoffs=" + nonBondedCutoffsFinal;
                        // The same flag is tested three times, once per EXNB option. With
                        // "User-defined" and the default values, the command gains "
                        // --EXNB-vdw=8.0  --EXNB-coulomb=20.0  --EXNB-hbond=4.0 ". Otherwise only
                        // spaces are added.
                        if (userDefinedBondedCutoffsFinal) {
                            cmdlines[0] += " --EXNB-vdw=" + m_vanDerWaals + " ";
                        } else {
                            cmdlines[0] += " ";
                        }
                        if (userDefinedBondedCutoffsFinal) {
                            cmdlines[0] += " --EXNB-coulomb=" + m_electroCutoff + " ";
                        } else {
                            cmdlines[0] += " ";
                        }
                        if (userDefinedBondedCutoffsFinal) {
                            cmdlines[0] += " --EXNB-hbond=" + m_hbondCutoff + " ";
                        } else {
                            cmdlines[0] += " ";
                        }
                        if (sbcFileNameIsSet) {
                            cmdlines[0] += " --sbc-file=" + sbcFileName;
                        } else {
                            cmdlines[0] += " ";
                        }
                        cmdlines[0] += " --minimization-algorithm=" + m_methodType;
                        cmdlines[0] += " --minimization-steps=" + m_maxIterations;
                        cmdlines[0] += " --minimization-convergence-type=" + convergeOnStr;
                        cmdlines[0] += " --minimization-convergence-criterion=" + m_convThreshold;
                        cmdlines[0] += " --mbae-energy-mode=" + mbaeEnergyMode;
                        cmdlines[0] += " --mbae-save=" + mbaeSaveMode;
                        // i is rn + 1, so this takes the current ligand's input file name,
                        // ligandFiles[rn].
                        cmdlines[0] += " " + ligandFiles[i - 1];

                        // The single job-list line is written only for the first ligand. The
                        // trailing newline ends that line in the job list.
                        if (inFileNum == 1) {
                            // is Windows?
                            if (MAEFileUtils.isWindows) {
                                // yes it is Windows
                                MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                                // On Windows the job-files path goes through
                                // MAEFileUtils.convertFileName, and the line is prefixed with
                                // run.bat from the DRARALIN_KNIME_SCRIPTS directory.
                                cmdlines[0] += " --files-from=" + MAEFileUtils.convertFileName(jobfiles_filename) + MAEFileUtils.newline;
                                jobListWriter.write(MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat " + cmdlines[0]);
                            } else {
                                // not Windows
                                cmdlines[0] += " --files-from=" + jobfiles_filename + MAEFileUtils.newline;
                                jobListWriter.write(cmdlines[0]);
                            }

                        }

                        // Job Files
                        jobFilesWriter.write(jobnameFinal + "_in_" + inFileNum + ".mae " + jobnameFinal + "_" + inFileNum + newline);

                        // This time covers only building the job lines for the row, not the
                        // minimization itself.
                        logger.info("Row #" + inFileNum + " complete in " + (System.currentTimeMillis() - prevTime) / 1000.0 + " seconds");
                        i++;

                        // Check if job cancelled
                        boolean isCan = false;
                        try {
                            m_exec.checkCanceled();
                        } catch (CanceledExecutionException cee) {
                            isCan = true;
                        }
                        if (isCan) {
                            jobListWriter.close();
                            jobFilesWriter.close();
                            m_isRunning = false;
                            m_status = "Canceled";
                            m_isCanceled = true;
                            notifyViews(this);
                            beforeCanceledException();
                            throw new InterruptedException("Canceled");
                        }

                    } // Finished populating Joblist for loop
                    jobListWriter.close();
                    jobFilesWriter.close();

                    // End Joblist Creation

                    // Start cmdrunner
                    m_cmdRunnerStopThread[0] = new Thread() {
                        @Override
                        public void run() {
                            MAEFileUtils.checkCmdRunnerStatusAndCreateStopIfCanceled(thisObj, logger, m_cmdRunnerStdOut, m_exec, tmpDir, m_jobname, cmdRunnerProc, true);
                        }
                    };
                    m_cmdRunnerStopThread[0].start();

                    String cmdline = "";

                    // is Windows?
                    if (MAEFileUtils.isWindows) {
                        // yes it is Windows
                        MAEFileUtils.loadFileToScriptTempIfNotExists("run.bat", logger);
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        // Builds the run command: the run.bat wrapper, then the DRARALIN run
                        // command with -HOST, then cmdRunner.py with --expand-cmd, a status file
                        // named J.status and the job-list path.
                        cmdline = "'" + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "run.bat' " + MAEFileUtils.getenv("DRARALIN") + MAEFileUtils.separator + "run -HOST " + JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + jobnameFinal + ".status " + MAEFileUtils.convertFileName(joblist_filename);
                    } else {
                        // not windows
                        MAEFileUtils.loadFileToScriptTempIfNotExists("cmdRunner.py", logger);
                        cmdline = draralinVar + "run -HOST " + JobHostManager.prepareHostString(m_hostname) + " " + MAEFileUtils.getenv("DRARALIN_KNIME_SCRIPTS") + MAEFileUtils.separator + "cmdRunner.py --expand-cmd --status-file=" + jobnameFinal + ".status " + joblist_filename;
                    }
                    logger.info("cmdlines[0]='" + cmdlines[0] + "'");
                    logger.info("cmdline='" + cmdline + "'");

                    // tmpDir is passed along with the command, matching the directory that the
                    // relative file names in the lists refer to.
                    proc = MAEFileUtils.exec(cmdline, null, tmpDir);
                    cmdRunnerProc[0] = proc;

                    // After logAndWaitForProc, waitFor is called on the same process. Any
                    // exception from that second wait is ignored.
                    MAEFileUtils.logAndWaitForProc(logger, proc, m_exec, true);

                    try {
                        cmdRunnerProc[0].waitFor();
                    } catch (Exception regEx) {
                    }

                    // The stop-thread references are cleared once the runner has ended.
                    m_cmdRunnerStdOut = null;
                    m_cmdRunnerStopThread[0] = null;

                    joblist_filename = "";
                    logger.info("All Rows Completed Total time: " + (System.currentTimeMillis() - prevAllTime) / 1000.0 + " seconds");

                    m_procArr[0] = proc;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    rThreadIOE[0] = ioe;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

            }
        };

        for (int viewnum = 0; viewnum < 0; viewnum++) {
            viewText[viewnum] = "";
        }
        for (int executablenum = 0; executablenum < 0; executablenum++) {
            viewFilesIS[executablenum] = null;
            viewFilesIS2[executablenum] = null;
        }
        for (int executablenum = 0; executablenum < 0; executablenum++) {
            addToViewFilesIS[executablenum] = null;
            addToViewFilesIS2[executablenum] = null;

        }
        // The status is set to running and the views notified before either thread starts, so
        // views show "Running..." for the whole run.
        m_isComplete = false;
        m_isRunning = true;
        m_isCanceled = false;
        m_isError = false;
        m_status = "Running...";
        notifyViews(this);
        rThread.start();

        //set up stop thread
        m_stopThread[0] = false;
        m_thread[0] = new Thread() {

            @Override
            public void run() {

                MAEFileUtils.waitForExecThreadAndUpdateViews(m_procArr, rThread, viewIsStream, viewStream, viewFilesIS, viewFilesIS2, viewTextIsHTML, viewStreamFromExec, beforeViewText, afterViewText, procs, addToViewFiles, addToViewFilesIS, addToViewFilesIS2, addToViewIsStream, addToViewStream, addToViewStreamViewNumber, execISout, execISerr, executableHasViewThatReadsFromStream, viewFiles, addToViewStreamFromExec, viewText, logger, thisObj, m_stopThread, m_thread, tmpDir);

            }
        };

        // Cleared so the update thread does not see a process left from an earlier run before the
        // runner thread stores its own.
        m_procArr[0] = null;
        m_thread[0].start();

        //wait for the execution thread to finish
        try {
            // Blocks until the runner thread ends. Any Throwable from join is ignored, so the
            // checks below run in every case.
            rThread.join();
        } catch (Throwable t) {
        }
        m_thread[0] = null;
        m_procArr[0] = null;
        // An I/O failure in the runner thread sets the ERROR status and is rethrown unchanged.
        if (rThreadIOE[0] != null) {
            setStatus(Status.ERROR);
            throw rThreadIOE[0];
        }

        MAEFileUtils.checkAndUpdateViews(thisObj, logger, viewFilesIS, viewFilesIS2, viewStreamFromExec, addToViewStreamFromExec, viewStream, viewText, addToViewStream, addToViewStreamViewNumber, addToViewFilesIS, addToViewFilesIS2, viewTextIsHTML, viewIsStream, addToViewIsStream, beforeViewText, afterViewText, viewFiles, addToViewFiles, executableHasViewThatReadsFromStream, execISout, execISerr, procs);

        // m_isCanceled can have been set by the runner thread's cancel path. Temp resources are
        // released before beforeCanceledException is called and "Canceled" is thrown.
        if (m_isCanceled) {
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);
            beforeCanceledException();
            throw new Exception("Canceled");
        }

        int rowID = 0;
        int colID = 0;

        // Starts as true and is passed both to MAEFileUtils.finishPopulatingAllPropertiesMaestro
        // and to populateOutputDataTables.
        boolean[] redoDataTableSpec = new boolean[1];

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        Vector[] dataColumnSpecCreators = new Vector[1];
        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }
        DataColumnSpecCreator dcsc = null;
        int dcscPlace = (-1);
        HashSet<String> allProps = new HashSet<String>();
        boolean finished = false;

        redoDataTableSpec[0] = true;
        // CT comes first and Log second, the same order configure uses. dcscPlace records CT's
        // index, 0 here, for finishPopulatingAllPropertiesMaestro.
        dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class));
        dcscPlace = dataColumnSpecCreators[0].size();
        dataColumnSpecCreators[0].add(dcsc);
        if (m_includeLog) {
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
        }

        //create BufferedDataContainers
        BufferedDataContainer[] bdc = new BufferedDataContainer[1];
        DataColumnSpec[][] allColumnSpecs = new DataColumnSpec[1][];

        // The containers are created from the creators as they stand before any output is read.
        MAEFileUtils.populateDataContainers(bdc, allColumnSpecs, dataColumnSpecCreators, exec);

        rowID = 0;
        colID = 0;

        long prevOutputTime = System.currentTimeMillis();
        logger.info("Preparing output");
        // Both counters start at 1 and go up once per loop pass, in step with the ligand numbers
        // used in the output and log file names.
        int ctFileNumber = 1;
        String ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
        int logFileNumber = 1;
        String logFileNumberString = String.format("%d", new Integer(logFileNumber));

        boolean continueToNextRow = true;
        boolean anyOutput = false;

        rowID = 0;
        colID = 0;

        // Rows from the input table
        RowIterator keyRowIterator = null;
        DataRow keyDataRow;

        // Keys already used in the output, checked so that no key is added twice.
        HashSet<String> allRowKeys = new HashSet<String>();

        if (inData.length > 0) {
            keyRowIterator = inData[0].iterator();

        }

        // Ignore the receptor=first row
        if (keyRowIterator != null) {
            // The first input row is the receptor and has no output of its own, so it is skipped.
            // rowID becomes 1 so that generated "Row" keys and the stop test match ligand numbers.
            keyDataRow = keyRowIterator.next();
        }
        rowID++;


        while (continueToNextRow) {
            hasErrorsForLine[0] = false;

            // When the input has no more rows, a key "Row" plus rowID is generated instead of
            // taking the input row's key.
            keyDataRow = null;
            if (keyRowIterator != null && keyRowIterator.hasNext()) {
                keyDataRow = keyRowIterator.next();
            }
            RowKey rk = null;
            if (keyDataRow != null) {
                rk = keyDataRow.getKey();
            } else {
                rk = new RowKey("Row" + rowID);
            }
            // avoid collisions
            while (allRowKeys.contains(rk.toString()) == true) {
                rowID++;
                if (keyDataRow != null) {
                    rk = keyDataRow.getKey();
                } else {
                    rk = new RowKey("Row" + rowID);
                }
            }
            allRowKeys.add(rk.toString());

            Vector allDataCells = new Vector();

            try {

                // CT is first

                if (new File(tmpDir + MAEFileUtils.separator + m_jobname + "_" + ctFileNumberString + "-out.mae").exists()) {
                    BufferedReader ctReader;
                    StringBuffer ctBuilder = new StringBuffer();
                    Object cellStr;

                    File ctFile = null;
                    String line = null;
                    {
                        ctReader = new BufferedReader(new FileReader(ctFile = new File(tmpDir + MAEFileUtils.separator + m_jobname + "_" + ctFileNumberString + "-out.mae")));

                        // The reader is registered so the error paths can still close it through
                        // releaseTempResources.
                        allTempReaders.add(ctReader);

                        while ((line = ctReader.readLine()) != null) {
                            ctBuilder.append(line + MAEFileUtils.newline);
                        }
                        ctReader.close();
                    }
                    String ctText = ctBuilder.toString();
                    // Output text that MAEFileUtils.hasAnyMaestro rejects becomes a missing cell
                    // and marks the row as having an error.
                    if (!MAEFileUtils.hasAnyMaestro(ctText)) {
                        allDataCells.add(DataType.getMissingCell());
                        hasErrorsForLine[0] = true;
                    } else {

                        int ctStartPlace = (-1);

                        // Removes the header block: everything up to the first "}" after
                        // "s_m_m2io_version" is dropped and the rest is trimmed. Text without the
                        // marker is used whole.
                        if ((ctStartPlace = ctText.indexOf("s_m_m2io_version")) >= 0) {
                            int ctEndPlace = (-1);

                            ctEndPlace = ctText.indexOf("}", ctStartPlace);
                            cellStr = ctText.substring(ctEndPlace + 1).trim();
                            // Adds the structure's properties to allProps, which
                            // finishPopulatingAllPropertiesMaestro later receives together with
                            // the column creators.
                            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
                            allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                            cellStr = null;
                            ctEndPlace = (-1);
                            ctStartPlace = (-1);
                        } else {
                            cellStr = ctBuilder.toString();
                            MAEFileUtils.addAllPropertiesInAllMaestroToHashSet(cellStr.toString(), allProps, m_exec, logger, tmpDirFile, allTempFiles);
                            allDataCells.add(MAEFileUtils.createMaestroInstance(cellStr.toString(), null, logger));
                            cellStr = null;
                        }
                    }
                    line = null;
                    ctReader = null;
                    ctFile = null;
                    ctBuilder = null;
                    ctText = null;

                    ctFileNumber++;
                    ctFileNumberString = String.format("%d", new Integer(ctFileNumber));

                } else {
                    // A missing output file gives a missing CT cell and an error for this row. The
                    // first such case also calls finishPopulatingAllPropertiesMaestro, guarded by
                    // the finished flag.
                    allDataCells.add(DataType.getMissingCell());
                    ctFileNumber++;
                    ctFileNumberString = String.format("%d", new Integer(ctFileNumber));
                    hasErrorsForLine[0] = true;
                    if (!finished) {
                        MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
                        finished = true;
                    }
                }

            } catch (ArrayIndexOutOfBoundsException aibe) {
                // This exception ends the loop without adding the current row, and the properties
                // are finished if that has not happened yet.
                continueToNextRow = false;
                if (!finished) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
                    finished = true;
                }
            } catch (OutOfMemoryError ex) {
                //out of memory
                logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();

                throw ex;

            } catch (Exception ex) {
                logger.error("Exception: message='" + ex.getMessage() + "'");
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                setStatus(Status.ERROR);

                beforeCanceledException();

                throw ex;

            }
            if (m_includeLog) {
                // LOG next

                try {
                    // Check if log exists
                    File logFile = new File(tmpDir, String.format("%s_%s%s", m_jobname, logFileNumberString, ".log"));
                    if (logFile.exists()) {
                        allDataCells.add(MAEFileUtils.createTextFileInstance(logFile));
                    } else {
                        allDataCells.add(DataType.getMissingCell());
                        hasErrorsForLine[0] = true;
                    }

                    logFileNumber++;
                    logFileNumberString = String.format("%d", new Integer(logFileNumber));

                } catch (ArrayIndexOutOfBoundsException aibe) {
                    continueToNextRow = false;
                } catch (OutOfMemoryError ex) {
                    //out of memory
                    logger.error("OutOfMemoryError: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);

                    beforeCanceledException();

                    throw ex;

                } catch (Exception ex) {
                    logger.error("Exception: message='" + ex.getMessage() + "'");
                    releaseTempResources(allTempReaders, allTempFiles, tmpDir);
                    setStatus(Status.ERROR);

                    beforeCanceledException();

                    throw ex;

                }
            }

            boolean isCan = false;
            try {
                // Checked once per output row. On cancel the temp resources are released before
                // "Canceled" is thrown.
                exec.checkCanceled();
            } catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {

                m_isRunning = false;
                m_status = "Canceled";
                m_isCanceled = true;
                notifyViews(this);
                releaseTempResources(allTempReaders, allTempFiles, tmpDir);

                beforeCanceledException();

                throw new Exception("Canceled");
            }

            // The cells keep the creator order, CT then Log. A row is added only while the loop is
            // still running, and that makes anyOutput true.
            if (continueToNextRow) {
                anyOutput = true;
                DataCell[] dc = new DataCell[allDataCells.size()];
                int q = 0;
                Enumeration en = allDataCells.elements();
                while (en.hasMoreElements()) {
                    dc[q] = (DataCell) en.nextElement();
                    q++;
                }
                allDataCells = null;
                DataRow row = new DefaultRow(rk, dc);
                bdc[0].addRowToTable(row);
                dc = null;
                rowID++;
                // Row-level errors feed hasErrors, and a single row without errors clears
                // hasAllErrors.
                if (hasErrorsForLine[0]) {
                    hasErrors[0] = true;
                }
                if (hasAllErrors[0] && !hasErrorsForLine[0]) {
                    hasAllErrors[0] = false;
                }
            }
            // Stops after the last ligand. With 3 ligands, rowID is 1 after the receptor and
            // reaches 4 after the third row, and 4 > 3 ends the loop. With a one-row table the
            // body runs once and adds a "Row1" row.
            if (rowID > ligandFiles.length) {
                continueToNextRow = false;
                if (!finished) {
                    MAEFileUtils.finishPopulatingAllPropertiesMaestro(allProps, redoDataTableSpec, 0, dataColumnSpecCreators, dcscPlace);
                    finished = true;
                }
            }
        }

        // No row was added at all. The node goes to the error state, waits for the update thread,
        // logs the views, releases resources and fails with "Output files not found."
        if (!anyOutput) {

            JobHostManager.checkScriptsVariable(logger);
            m_isComplete = false;
            m_isCanceled = false;
            m_isRunning = false;
            m_isError = true;
            m_status = "Error";
            if (m_thread[0] != null && m_thread[0].isAlive()) {
                m_thread[0].join();
            }
            notifyViews(this);

            MAEFileUtils.logViewsOnError(logger, viewShouldLogOnError, viewText);
            releaseTempResources(allTempReaders, allTempFiles, tmpDir);

            throw new Exception("Output files not found.");
        }

        logger.info("Finished preparing output: time " + (System.currentTimeMillis() - prevOutputTime) / 1000.0 + " seconds");
        // Builds the final table from the containers, using redoDataTableSpec and the column specs
        // collected above.
        MAEFileUtils.populateOutputDataTables(outputBT, bdc, redoDataTableSpec, allColumnSpecs, dataColumnSpecCreators, exec);

        releaseTempResources(allTempReaders, allTempFiles, tmpDir);

        // Persisted with the settings so that reloading restores this warning.
        m_hasErrors = hasErrors[0];
        if (m_hasErrors) {
            setWarningMessage("Results of last execution has error(s)");
        }

        exec.setProgress(1, "Finished");
        m_isRunning = false;
        m_status = "Finished";
        m_isComplete = true;
        notifyViews(this);
        // m_exec is cleared so no thread keeps the finished context, and the end time is stamped
        // for the model.
        m_exec = null;
        m_endOfExecutionTime = System.currentTimeMillis();
        return outputBT;
    }

    /**
     * Closes the registered readers and the view and executable streams in every case. Files are
     * deleted only when the delete.temp preference is on, both by prefix m_jobname in tmpDir and
     * from the registered list.
     */
    private void releaseTempResources(Vector<Reader> allTempReaders, Vector<File> allTempFiles, File tmpDir) {
        MAEFileUtils.clearReaders(allTempReaders);
        MAEFileUtils.closeAllViewInputStreams(viewFilesIS, viewFilesIS2, addToViewFilesIS, addToViewFilesIS2, execISout, execISerr);
        if (DraralinUIPlugin.getDefault().getPreferenceStore().getBoolean("delete.temp")) {
            logger.debug("checking to delete temporary files starting with '" + m_jobname + "'");
            MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, tmpDir);
            MAEFileUtils.clearFiles(allTempFiles);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        //do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        //Vector that holds all invalid settings strings
        final Vector<String> invalidSettingsStrings = new Vector<String>();

        // check SBC File

        if (m_sbcFileName != null && m_sbcFileName.trim().length() > 0) {
            // Problems are collected instead of thrown at once, so one InvalidSettingsException
            // can report all of them together.
            if (!(new File(m_sbcFileName).exists() && new File(m_sbcFileName).isFile())) {
                invalidSettingsStrings.add(".sbc File '" + m_sbcFileName + "' not set properly");
            }
        }

        // The host string is normalized through MAEFileUtils.checkFromHostString on every
        // configure.
        m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);

        // check columns

        // forget the column if it is no longer in the input table
        if (inSpecs != null && inSpecs[0] != null && m_columnName != null && inSpecs[0].getColumnSpec(m_columnName) == null) {
            // Forgetting a vanished column lets the next step choose a compatible one
            // automatically.
            m_columnName = null;
        }

        // When no column is set, the first column whose type is compatible with MaestroValue is
        // chosen.
        if (m_columnName == null || m_columnName.trim().length() == 0) {
            for (int i = 0; i < inSpecs[0].getNumColumns(); i++) {
                DataType dt = inSpecs[0].getColumnSpec(i).getType();
                if (dt.isCompatible(MaestroValue.class)) {
                    m_columnName = inSpecs[0].getColumnSpec(i).getName();
                    break;
                }
            }
        }

        // The final choice must be non-blank, present in the input spec and
        // MaestroValue-compatible.
        if (m_columnName == null || m_columnName.trim().length() == 0 || inSpecs == null || inSpecs[0] == null || inSpecs[0].getColumnSpec(m_columnName) == null || !inSpecs[0].getColumnSpec(m_columnName).getType().isCompatible(MaestroValue.class)) {
            invalidSettingsStrings.add("Input needs to be correct type MaestroValue,");
        }

        //create a list of DataColumnSpecCreators for every output table
        Vector[] dataColumnSpecCreators = new Vector[1];

        for (int i = 0; i < 1; i++) {
            dataColumnSpecCreators[i] = new Vector<DataColumnSpecCreator>();
        }

        DataColumnSpecCreator dcsc = null;
        if (inSpecs.length == 0) {
            //create new DataColumnSpecCreator for Output Table 0 with the name "CT"
            //and of type Maestro
            dataColumnSpecCreators[0].add(new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));
            if (m_includeLog) {
                dataColumnSpecCreators[0].add(new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }

        } else {
            // find old column properties
            int oldColIdx = inSpecs[0].findColumnIndex(thisObj.m_columnName);
            //create new DataColumnSpecCreator for Output Table 0 with the name "CT" and of type Maestro
            dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("CT", DataType.getType(MaestroCell.class)));

            // Copies the "ct_fields" property of the selected input column, if it has one, onto
            // the output CT column.
            Hashtable<String, String> props = new Hashtable<String, String>();
            String oldProps = "";
            // When the column is not found, oldProps stays "" and that empty value is still put
            // into props.
            if (oldColIdx >= 0) {
                oldProps = inSpecs[0].getColumnSpec(oldColIdx).getProperties().getProperty("ct_fields");
            }

            if (oldProps != null) {
                props.put("ct_fields", oldProps);
            }

            DataColumnProperties dcp = new DataColumnProperties(props);
            dcsc.setProperties(dcp);

            if (m_includeLog) {
                dataColumnSpecCreators[0].add(dcsc = new DataColumnSpecCreator("Log", TextFileCell.TYPE));
            }

        }
        // The messages are joined with " and "; for example, two problems A and B become "A and
        // B".
        if (!invalidSettingsStrings.isEmpty()) {
            //we have invalid settings
            String invString = "";
            Enumeration en = invalidSettingsStrings.elements();
            while (en.hasMoreElements()) {
                String invalidString = (String) en.nextElement();
                if (en.hasMoreElements()) {
                    invString = invString + invalidString + " and ";
                } else {
                    invString = invString + invalidString;
                }
            }
            throw new InvalidSettingsException(invString);
        }

        //create DataTableSpecs for every output table
        DataTableSpec[] dts = new DataTableSpec[1];

        // Turns the creators into one DataTableSpec with CT and, if enabled, Log, in the same
        // order execute fills each row.
        for (int i = 0; i < 1; i++) {
            if (dataColumnSpecCreators[i].size() > 0) {
                //we have columns to create
                DataColumnSpec[] allDataColumnSpecsForTable = new DataColumnSpec[dataColumnSpecCreators[i].size()];
                int j = 0;
                Enumeration en = dataColumnSpecCreators[i].elements();
                while (en.hasMoreElements()) {
                    dcsc = (DataColumnSpecCreator) en.nextElement();
                    allDataColumnSpecsForTable[j] = dcsc.createSpec();
                    j++;
                }
                //create DataTableSpec for i-th output table with all
                //found columns
                dts[i] = new DataTableSpec(allDataColumnSpecsForTable);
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
        // loadValidatedSettingsFrom. The host is stored under the literal key "hostname".
        settings.addBoolean(CFG_HAS_ERRORS, m_hasErrors);
        settings.addString(CFG_COLUMN_NAME, m_columnName);
        settings.addBoolean(CFG_INCLUDE_LOG, m_includeLog);
        settings.addString(CFG_FORCE_FIELD, m_forceField);
        settings.addString(CFG_SOLVENT, m_solvent);
        settings.addString(CFG_ELECTRO, m_electrostatics);
        settings.addString(CFG_DIELECTRIC_CONSTANT, m_dielectricConstant);
        settings.addString(CFG_CHARGE_TYPE, m_chargeType);
        settings.addString(CFG_CUTOFF_TYPE, m_cutoffType);
        settings.addString(CFG_VAN_DER_WAALS, m_vanDerWaals);
        settings.addString(CFG_ELECTRO_CUTOFF, m_electroCutoff);
        settings.addString(CFG_HBOND_CUTOFF, m_hbondCutoff);
        settings.addString(CFG_SBC_FILE_NAME, m_sbcFileName);
        settings.addString(CFG_METHOD_TYPE, m_methodType);
        settings.addString(CFG_MAX_ITERATIONS, m_maxIterations);

        settings.addString(CFG_CONVERGE_ON, m_convergeOn);
        settings.addString(CFG_CONVERGENCE_THRESHOLD, m_convThreshold);
        settings.addBoolean(CFG_ENERGY_DIFF_MODE, m_energyDiffMode);
        settings.addBoolean(CFG_INTERACTION_ENERGY_MODE, m_interactionEnergyMode);
        settings.addBoolean(CFG_COMPLEXES_ONLY, m_complexesOnly);
        settings.addBoolean(CFG_LIGANDS_ONLY, m_ligandsOnly);
        settings.addBoolean(CFG_RECEPTOR_LIGANDS, m_receptorLigands);
        settings.addString(CFG_JOB_NAME, m_jobname);
        settings.addString("hostname", m_hostname);

        // Stores the plugin bundle's version so that a later load can log a version mismatch.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // The stored version is only compared and logged. A missing or different version does not
        // stop loading.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            //do nothing
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                //draralin_plugin_version is not defined in this configuration file
                logger.info("Loading node created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Loading node created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }

        } catch (Exception ex) {
            //do nothing
        }

        // Only has_errors and column_name are optional here. Every getString and getBoolean after
        // them throws InvalidSettingsException when its key is missing.
        try {
            m_hasErrors = settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException isa) {
            //new node that does not contain this info
        }

        try {
            m_columnName = settings.getString(CFG_COLUMN_NAME);
        } catch (Exception iaex) {
            //new node that does not contain this info
        }

        m_includeLog = settings.getBoolean(CFG_INCLUDE_LOG);

        // The stored force field is checked against m_allowedFFLDs through FFLDUtils.validateFFLD.
        m_forceField = FFLDUtils.validateFFLD(settings.getString(CFG_FORCE_FIELD), m_allowedFFLDs);

        m_solvent = settings.getString(CFG_SOLVENT);
        m_electrostatics = settings.getString(CFG_ELECTRO);
        m_dielectricConstant = settings.getString(CFG_DIELECTRIC_CONSTANT);
        m_chargeType = settings.getString(CFG_CHARGE_TYPE);
        m_cutoffType = settings.getString(CFG_CUTOFF_TYPE);
        m_vanDerWaals = settings.getString(CFG_VAN_DER_WAALS);
        m_electroCutoff = settings.getString(CFG_ELECTRO_CUTOFF);
        m_hbondCutoff = settings.getString(CFG_HBOND_CUTOFF);
        m_sbcFileName = settings.getString(CFG_SBC_FILE_NAME);
        //if needed, convert windows URLs from 'file:/C:/a/b/c.txt' to C:/a/b/c.txt
        if (!new File(m_sbcFileName).exists()) {
            try {
                if (new URL(m_sbcFileName).getProtocol().equals("file")) {
                    String prevVal = m_sbcFileName;
                    m_sbcFileName = new URL(m_sbcFileName).getFile().toString();
                    try {
                        String decodedPath = new URI(prevVal).getPath();
                        if (decodedPath != null) {
                            m_sbcFileName = decodedPath;
                        }
                    } catch (URISyntaxException use) {
                    }
                    logger.info("converting '" + prevVal + " to " + m_sbcFileName);
                }
            } catch (MalformedURLException murl) {
                //bad URL
            }
        }
        m_methodType = settings.getString(CFG_METHOD_TYPE);
        m_maxIterations = settings.getString(CFG_MAX_ITERATIONS);
        m_convergeOn = settings.getString(CFG_CONVERGE_ON);
        m_convThreshold = settings.getString(CFG_CONVERGENCE_THRESHOLD);
        m_energyDiffMode = settings.getBoolean(CFG_ENERGY_DIFF_MODE);
        m_interactionEnergyMode = settings.getBoolean(CFG_INTERACTION_ENERGY_MODE);
        m_complexesOnly = settings.getBoolean(CFG_COMPLEXES_ONLY);
        m_ligandsOnly = settings.getBoolean(CFG_LIGANDS_ONLY);
        m_receptorLigands = settings.getBoolean(CFG_RECEPTOR_LIGANDS);
        m_jobname = settings.getString(CFG_JOB_NAME);

        m_hostname = settings.getString("hostname");

        // A failed host check is only logged as a warning, and the host value read from the
        // settings is kept.
        try {
            m_hostname = MAEFileUtils.checkFromHostString(m_hostname, logger);
        } catch (Exception hex) {
            logger.warn(hex.getMessage());
        }

        // The status keys are optional. When one is missing, InvalidSettingsException skips the
        // remaining reads in this block and keeps what was already assigned.
        try {
            // get view strings
            int viewNum;

            for (viewNum = 0; viewNum < 0; viewNum++) {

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

        } catch (InvalidSettingsException isa) {
            //new node that does not contain this info
        }

        // map the old method name to the current one
        if (m_methodType != null) {
            // Stored settings that use "TNNCG" are renamed to "TNCG" so the value matches the one
            // passed on the command line.
            if (m_methodType.equals("TNNCG")) {
                m_methodType = "TNCG";
            }
        }

        // Restores the warning that execute set when the last run had missing cells.
        if (m_hasErrors) {
            setWarningMessage("Results of last execution has error(s)");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads every key without changing any field, so a missing mandatory key fails before
        // loadValidatedSettingsFrom runs. The mandatory keys here must match that method.
        String loadedVersionString = "";
        try {
            loadedVersionString = settings.getString("draralin_plugin_version");
        } catch (Exception ex) {
            //do nothing
        }
        try {
            String currentVersionString = DraralinUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version");

            if (loadedVersionString == null || loadedVersionString.toString().trim().length() == 0) {
                //draralin_plugin_version is not defined in this configuration file
                logger.info("Validating node that was created before Draralin nodes v10036, current version='" + currentVersionString + "'");
            } else if (!currentVersionString.equals(loadedVersionString)) {
                logger.info("Validating node that was created in previous version='" + loadedVersionString + "' current version='" + currentVersionString + "'");
            }

        } catch (Exception ex) {
            //do nothing
        }

        try {
            settings.getBoolean(CFG_HAS_ERRORS);
        } catch (InvalidSettingsException isa) {
            //new node that does not contain this info
        }

        try {
            settings.getString(CFG_COLUMN_NAME);
        } catch (Exception iaex) {
            //new node that does not contain this info
        }

        settings.getBoolean(CFG_INCLUDE_LOG);

        settings.getString(CFG_FORCE_FIELD);

        settings.getString(CFG_SOLVENT);
        settings.getString(CFG_ELECTRO);
        settings.getString(CFG_DIELECTRIC_CONSTANT);
        settings.getString(CFG_CHARGE_TYPE);
        settings.getString(CFG_CUTOFF_TYPE);
        settings.getString(CFG_VAN_DER_WAALS);
        settings.getString(CFG_ELECTRO_CUTOFF);
        settings.getString(CFG_HBOND_CUTOFF);
        settings.getString(CFG_SBC_FILE_NAME);
        settings.getString(CFG_METHOD_TYPE);
        settings.getString(CFG_MAX_ITERATIONS);

        settings.getString(CFG_CONVERGE_ON);
        settings.getString(CFG_CONVERGENCE_THRESHOLD);
        settings.getBoolean(CFG_ENERGY_DIFF_MODE);
        settings.getBoolean(CFG_INTERACTION_ENERGY_MODE);
        settings.getBoolean(CFG_COMPLEXES_ONLY);
        settings.getBoolean(CFG_LIGANDS_ONLY);
        settings.getBoolean(CFG_RECEPTOR_LIGANDS);
        settings.getString(CFG_JOB_NAME);

        settings.getString("hostname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Status is restored only when internalData.xml exists. A bad entry is rethrown as an
        // IOException, with the original exception kept as its cause.
        try {
            File f = new File(nodeInternDir, "internalData.xml");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                NodeSettingsRO config = NodeSettings.loadFromXML(fis);
                fis.close();

                m_status = config.getString("status_setting");
                m_isRunning = config.getBoolean("isrunning_setting");
                m_isCanceled = config.getBoolean("iscanceled_setting");
                m_isComplete = config.getBoolean("iscomplete_setting");
                m_isError = config.getBoolean("iserror_setting");

                int viewNum;

                for (viewNum = 0; viewNum < 0; viewNum++) {
                    try {
                        Config subConfig = config.getConfig("view_" + viewNum);

                        //get the internal string
                        viewText[viewNum] = subConfig.getString("view");
                        beforeViewText[viewNum] = subConfig.getString("bview");
                        afterViewText[viewNum] = subConfig.getString("aview");
                        viewTextIsHTML[viewNum] = subConfig.getBoolean("hview");
                    } catch (Exception iaex) {
                        //do nothing
                    }
                }
            }
        } catch (InvalidSettingsException isa) {
            IOException ioe = new IOException(isa.getMessage());
            ioe.initCause(isa);
            throw ioe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Stores the five status values under the same keys loadInternals reads back.
        Config config = new NodeSettings("Embrace_internal");

        config.addString("status_setting", m_status);
        config.addBoolean("isrunning_setting", m_isRunning);
        config.addBoolean("iscanceled_setting", m_isCanceled);
        config.addBoolean("iscomplete_setting", m_isComplete);
        config.addBoolean("iserror_setting", m_isError);

        for (int viewNum = 0; viewNum < 0; viewNum++) {
            //set the internal settings
            Config subConfig = config.addConfig("view_" + viewNum);
            if (viewText[viewNum] != null) {
                viewText[viewNum] = viewText[viewNum].replaceAll(String.valueOf((char) 12), "");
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

        Config settings = config;

        // Written as internalData.xml, the same file name loadInternals looks for in
        // nodeInternDir.
        File f = new File(nodeInternDir, "internalData.xml");
        FileOutputStream fos = new FileOutputStream(f);
        settings.saveToXML(fos);
    }
}
