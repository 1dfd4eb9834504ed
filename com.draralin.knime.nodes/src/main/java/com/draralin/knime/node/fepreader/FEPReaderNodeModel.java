package com.draralin.knime.node.fepreader;

import com.draralin.knime.readers.FileTableSettings;
import com.draralin.knime.type.desmondtrajectory.DesmondCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.knime.chem.types.SmilesCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;
import org.knime.core.util.Pair;

/**
 * This is the model implementation of a FEPReader node
 *
 */
public class FEPReaderNodeModel extends SchroNodeModel {

    /**
     * Used as the job name, and so as the prefix of every per-row job name and output file.
     */
    static final String nodeName = "FEPReader";

    // Number of input ports for FEPReader node
    static final int NUM_IN_PORTS = 0;

    // Number of output ports for FEPReader node
    static final int NUM_OUT_PORTS = 3;

    // Stores File Table Settings for the data File Table
    private FileTableSettings m_frSettings;

    // config key
    protected static String CFG_EXTRACT_TRAJ = "extract_trajectories";

    // store whether the user needs trajectories
    private boolean m_extractTraj = false;

    // stores the edge output specs, trajectory columns are appended when requested
    private List<Pair<String, DataType>> m_analysisSpecs = new ArrayList<>();

    /**
     * Script loaded into the script temp location before analysis and run once per FMP out file.
     */
    public static final String FMP_SCRIPT = "fmp_analysis.py";

    // constants for node output name and edge output name
    public static final String ORIGIN_LOCATION = "Origin location";

    public static final String FILENAME = "Filename";

    public static final String LIGAND = "Ligand"; // node

    public static final String QUALITY = "Quality"; // node

    public static final String PRED_DG = "Pred. dG"; // node

    public static final String PRED_ERROR = "Pred Error"; // node

    public static final String STRUCTURE = "Structure"; // node

    // constructs the table specs for the nodes in the node info csv
    public static List<Pair<String, DataType>> NODE_TABLE_SPECS = new ArrayList<Pair<String, DataType>>();
    static {
        // Column order must match the node CSV written by the script. The names become the output
        // column names.
        NODE_TABLE_SPECS.add(Pair.create(ORIGIN_LOCATION, StringCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(FILENAME, StringCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(LIGAND, StringCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(QUALITY, StringCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(PRED_DG, DoubleCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(PRED_ERROR, DoubleCell.TYPE));
        NODE_TABLE_SPECS.add(Pair.create(STRUCTURE, SmilesCell.TYPE));
    }

    public static final String LIGAND1 = "Ligand1"; // edge

    public static final String LIGAND2 = "Ligand2"; // edge

    public static final String EXP_DDG = "Exp."; // edge

    public static final String FEP = "FEP"; // edge

    public static final String FEP_ERROR = "FEP Error"; // edge

    public static final String CCC = "Cycle Closure"; // edge

    public static final String CCC_ERROR = "Cycle Closure Error"; // edge

    public static final String SOLVATION = "Solvation"; // edge

    public static final String SOLVATION_ERROR = "Solvation Error"; // edge

    public static final String ENERGY_CONV = "Energy Conv."; // edge

    public static final String LIG_RMSD = "Lig. RMSD"; // edge

    public static final String REST_EXCH = "REST Exch."; // edge

    public static final String CCC_CONV = "CCC Conv."; // edge

    public static final String SOL_TIME = "Solvent Time"; // edge

    public static final String CPX_TIME = "Complex Time"; // edge

    public static final String CPX_REP_STRUC_1 = "Lambda0 representative frame";

    public static final String CPX_REP_STRUC_2 = "Lambda1 representative frame";

    public static final String SOL_TRAJ_1 = "Solvent Trajectory 1";

    public static final String SOL_TRAJ_2 = "Solvent Trajectory 2";

    public static final String CPX_TRAJ_1 = "Complex Trajectory 1";

    public static final String CPX_TRAJ_2 = "Complex Trajectory 2";

    // constructs the table specs for the edges in the edge info csv
    public static List<Pair<String, DataType>> EDGE_TABLE_SPECS = new ArrayList<Pair<String, DataType>>();
    static {
        // Order must match the edge CSV columns. The two representative frames are Maestro cells
        // built from file paths.
        EDGE_TABLE_SPECS.add(Pair.create(ORIGIN_LOCATION, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(FILENAME, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(LIGAND1, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(LIGAND2, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(EXP_DDG, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(FEP, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(FEP_ERROR, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CCC, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CCC_ERROR, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(SOLVATION, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(SOLVATION_ERROR, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(ENERGY_CONV, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(LIG_RMSD, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(REST_EXCH, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CCC_CONV, StringCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(SOL_TIME, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CPX_TIME, DoubleCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CPX_REP_STRUC_1, MaestroCell.TYPE));
        EDGE_TABLE_SPECS.add(Pair.create(CPX_REP_STRUC_2, MaestroCell.TYPE));
    }

    // constructs the table specs for the trajectories if the user wants them
    public static List<Pair<String, DataType>> TRAJECTORY_TABLE_SPECS = new ArrayList<Pair<String, DataType>>();
    static {
        // These are appended after the edge columns only when extraction is on. They must be the
        // last CSV columns in this order.
        TRAJECTORY_TABLE_SPECS.add(Pair.create(SOL_TRAJ_1, DesmondCell.TYPE));
        TRAJECTORY_TABLE_SPECS.add(Pair.create(SOL_TRAJ_2, DesmondCell.TYPE));
        TRAJECTORY_TABLE_SPECS.add(Pair.create(CPX_TRAJ_1, DesmondCell.TYPE));
        TRAJECTORY_TABLE_SPECS.add(Pair.create(CPX_TRAJ_2, DesmondCell.TYPE));
    }

    public static final String RECEPTOR_HEALTH = "Receptor Health"; // health

    public static final String LIGAND_HEALTH = "Ligand Health"; // health

    public static final String FEP_TYPE = "FEP Type"; // health

    public static final String HIGH_HYSTERESIS = "High Hysteresis"; // health

    public static final String HOT_ATOMS = "Hot Atoms"; // health

    public static final String FMPDB_FILE = "FMPdb File"; // health

    public static final String MAP_CYCLE_INFORMATION = "Map Cycle Information"; // health

    public static final String MAP_CONNECTIONS = "Map Connections"; // health

    // constructs the table specs for the health report output
    public static List<Pair<String, DataType>> HEALTH_TABLE_SPECS = new ArrayList<Pair<String, DataType>>();
    static {
        // Order must match the health CSV columns; all values are read as strings.
        HEALTH_TABLE_SPECS.add(Pair.create(ORIGIN_LOCATION, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(FILENAME, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(RECEPTOR_HEALTH, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(LIGAND_HEALTH, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(FEP_TYPE, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(HIGH_HYSTERESIS, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(HOT_ATOMS, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(FMPDB_FILE, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(MAP_CYCLE_INFORMATION, StringCell.TYPE));
        HEALTH_TABLE_SPECS.add(Pair.create(MAP_CONNECTIONS, StringCell.TYPE));
    }

    // products required for this node
    public static final String DESMOND_PRODUCT = "desmond";

    public static final String SCISOL_PRODUCT = "scisol";

    /**
     * Constructor for the node model.
     */
    protected FEPReaderNodeModel() {
        // No inputs; three outputs in node, edge, health order.
        super(NUM_IN_PORTS, NUM_OUT_PORTS);
        m_frSettings = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {

        // Both product directories must exist. This is checked only at execution, so configure can
        // succeed without them.
        if (!SchrodFileUtils.getProductDir(SCISOL_PRODUCT).isPresent()
                || !SchrodFileUtils.getProductDir(DESMOND_PRODUCT).isPresent()) {
            throw new Exception("Either scisol or desmond is not found.");
        }

        setJobname(nodeName);
        setTempFile();
        // Cleanup removes only files registered with addFile. Per-row job outputs are registered
        // below only when trajectories are not extracted, so extracted ones stay in the temp
        // directory.
        m_tempFileObj.setCleanAllWithJobname(false);
        m_exec = exec;

        // The locations are tested again here. Unlike configure, which only warns, an unreachable
        // URL fails execution.
        List<URL> urls = this.m_frSettings.getDataFileLocations();

        // Test all URLs
        for (URL url : urls) {
            try {
                FileUtil.openStreamWithTimeout(url).close();
            }
            catch (IOException ex) {
                throw new InvalidSettingsException("Cannot access '" + url + "': " + ex.getMessage(), ex);
            }
        }

        // Container order is node, edge, health. It must match the output ports and the bdc
        // indices used in analyzeFMPAndPopulateOutput. The edge spec comes from configure, so
        // trajectory columns match the current setting only after configure has run.
        BufferedDataContainer[] bdc = new BufferedDataContainer[] { exec.createDataContainer(this.createTableSpecs(NODE_TABLE_SPECS)),
                exec.createDataContainer(this.createTableSpecs(m_analysisSpecs)), exec.createDataContainer(this.createTableSpecs(HEALTH_TABLE_SPECS)) };

        long startTime = System.currentTimeMillis();

        logger.info("Preparing output");

        // load fmp_analysis.py if not exists
        MAEFileUtils.loadFileToScriptTempIfNotExists(FMP_SCRIPT, logger);

        int rowID = 0;
        String rowJobname = "";
        for (URL url : urls) {
            // assign url to a unique row job name for each row
            rowJobname = String.format("%s_%s", m_jobname, Integer.toString(rowID));

            // if the fmp out file passed in is a file, then analyze
            // and populate once to the output; if the fmp out file is
            // a directory, then analyze and populate all fmp out file
            // under this directory
            File fmpOutFile = FileUtil.getFileFromURL(url);
            // A URL that is neither a file nor a directory adds no rows, but rowID still advances.
            if (fmpOutFile.isFile()) {
                this.analyzeFMPAndPopulateOutput(fmpOutFile, bdc, rowJobname);
                if (!m_extractTraj) {
                    m_tempFileObj.addFile(new File(m_tempDir, rowJobname));
                }
            }
            else if (fmpOutFile.isDirectory()) {
                // Only files whose names end in "_out.fmp" are analyzed; other files in the
                // directory are ignored.
                List<File> fmpOutFiles = SchrodFileUtils.listFilesEndingWith(fmpOutFile, "_out.fmp");
                int fileNum = 0;
                String rowFileJobname = "";
                for (File outFile : fmpOutFiles) {
                    // assign an unique row file job name for each input 'out.fmp'
                    rowFileJobname = String.format("%s_%s", rowJobname, Integer.toString(fileNum++));
                    this.analyzeFMPAndPopulateOutput(outFile, bdc, rowFileJobname);
                    if (!m_extractTraj) {
                        m_tempFileObj.addFile(new File(m_tempDir, rowFileJobname));
                    }
                }
            }
            rowID++;

            // check if the operation is cancelled by the user
            boolean isCan = false;
            try {
                // Cancellation is checked only between URLs, so every file of a directory is
                // analyzed before a cancel takes effect.
                exec.checkCanceled();
            }
            catch (CanceledExecutionException cee) {
                isCan = true;
            }
            if (isCan) {
                setStatus(Status.CANCELLED);
                throw new Exception("Cancelled");
            }
        }

        // Containers must be closed before size() and getTable() are used.
        bdc[0].close();
        bdc[1].close();
        bdc[2].close();

        // An empty node or edge table fails the run. An empty health table is accepted.
        if (bdc[0].size() == 0) {
            setStatus(Status.ERROR);
            throw new Exception("Analysis returned no nodes");
        }
        if (bdc[1].size() == 0) {
            setStatus(Status.ERROR);
            throw new Exception("Analysis returned no edges");
        }

        logger.info("Finished preparing output: " + getElapsedTime(startTime));

        BufferedDataTable[] outputBT = new BufferedDataTable[] { bdc[0].getTable(), bdc[1].getTable(), bdc[2].getTable() };

        exec.setProgress(1.0, "Finished");
        setStatus(Status.FINISHED);

        // Readers are always released. Temp files are deleted only when the plugin preference
        // allows it.
        m_tempFileObj.cleanupReaders();
        if (DraralinUIPlugin.deleteTempFiles()) {
            m_tempFileObj.cleanup();
        }

        m_exec = null;

        return outputBT;
    }// public BufferedDataTable[] execute(final BufferedDataTable[] inData,final ExecutionContext exec)

    /**
     * Run the FMP analysis to read in the input FMP out file. This method also adds all the generated output file names to the temp file object to be used in cleanup files later
     *
     * @param fmpOutFile FMP out file to be analyzed
     * @param bdc BufferedDataContainer to add the parsed output data to
     * @param jobname to be set while running fmp_analysis.py script to distinguish output files
     * @return void
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected void analyzeFMPAndPopulateOutput(final File fmpOutFile, final BufferedDataContainer[] bdc, final String jobname)
            throws FileNotFoundException, IOException {

        // When extraction is off the flag is empty, which leaves only an extra space in the
        // command.
        String extractTraj = m_extractTraj ? "-extract_traj" : "";

        // run fmp_analysis.py
        String command = String.format("%s -i %s -jobname %s %s -noheader", //
                MAEFileUtils.prepareScriptCmd(FMP_SCRIPT), //
                MAEFileUtils.doubleQuoteString(fmpOutFile.getAbsolutePath()), //
                jobname, extractTraj);

        // A failed launch fails the node with the error status. A nonzero exit is only logged;
        // the file is then skipped by the missing-CSV checks below.
        try {
            Process proc = MAEFileUtils.exec(command, null, m_tempDir);
            m_commandForFlowVariable = command;
            m_allProcs.add(proc);
            MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);

            // check to see if the analysis script exited successfully
            int exitStatus = proc.exitValue();
            if (exitStatus != 0) {
                logger.warnWithFormat("Error in running '%s'. Backend returned an exit status: %s", FMP_SCRIPT, exitStatus);
            }
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            m_tempFileObj.cleanupReaders();
            if (DraralinUIPlugin.deleteTempFiles()) {
                m_tempFileObj.cleanup();
            }
            setStatus(Status.ERROR);
            throw ioex;
        }
        catch (InterruptedException iex) {
            iex.printStackTrace();
        }

        // check for outputs and put them into temp file container
        File nodeCSVFile = new File(m_tempDir, jobname + "_node" + ".csv");
        File edgeCSVFile = new File(m_tempDir, jobname + "_edge" + ".csv");
        File healthCSVFile = new File(m_tempDir, jobname + "_health" + ".csv");
        // The CSVs are registered before the existence checks, so partial output is still cleaned
        // up.
        m_tempFileObj.addFile(nodeCSVFile);
        m_tempFileObj.addFile(edgeCSVFile);
        m_tempFileObj.addFile(healthCSVFile);

        String format = "FMP file '%s' does not generate: '%s'";
        // A file contributes rows only when all three CSVs exist. If any one is missing, none of
        // its tables is filled.
        if (!nodeCSVFile.exists()) {
            logger.info(String.format(format, fmpOutFile.getAbsolutePath(), nodeCSVFile.getAbsolutePath()));
            return;
        }
        if (!edgeCSVFile.exists()) {
            logger.info(String.format(format, fmpOutFile.getAbsolutePath(), edgeCSVFile.getAbsolutePath()));
            return;
        }
        if (!healthCSVFile.exists()) {
            logger.info(String.format(format, fmpOutFile.getAbsolutePath(), healthCSVFile.getAbsolutePath()));
            return;
        }

        // populate correct columns to the output tables
        populateTableData(nodeCSVFile, NODE_TABLE_SPECS, bdc[0]);
        // The edge CSV columns must follow m_analysisSpecs, including the four trajectory columns
        // when extraction is on.
        populateTableData(edgeCSVFile, m_analysisSpecs, bdc[1]);
        populateTableData(healthCSVFile, HEALTH_TABLE_SPECS, bdc[2]);
    }

    /**
     * Reads a csv file line by line and adds a row at a time to the output table (BufferedDataContainer)
     *
     * @param csvFile
     * @param specs
     * @param bdc
     * @return void
     * @throws IOException
     */
    protected void populateTableData(final File csvFile, final List<Pair<String, DataType>> specs, final BufferedDataContainer bdc) throws IOException {

        int numCols = specs.size();
        // One array is reused for every line; each index is reassigned per line.
        DataCell[] rowCells = new DataCell[numCols];

        BufferedReader br = new BufferedReader(new FileReader(csvFile));
        try {
        String line;
        while ((line = br.readLine()) != null) {
            List<String> values = NodeUtils.splitCSVLine(line);
            for (int idx = 0; idx < numCols; idx++) {
                // Each line needs at least numCols values, or get throws
                // IndexOutOfBoundsException. Extra trailing values are ignored.
                String val = values.get(idx);
                DataType colType = specs.get(idx).getSecond();
                // An empty value gives a missing cell whatever the column type.
                if (val.isEmpty()) {
                    rowCells[idx] = DataType.getMissingCell();
                }
                else if (colType.equals(StringCell.TYPE)) {
                    // ":::" stands for a line break in the csv values
                    String modifiedVal = val.replace(":::", "\n");
                    rowCells[idx] = new StringCell(modifiedVal);
                }
                else if (colType.equals(DoubleCell.TYPE)) {
                    // An unparsable number becomes a missing cell with a warning; the row is still
                    // added.
                    DataCell cell = DataType.getMissingCell();
                    try {
                        cell = new DoubleCell(Double.parseDouble(val));
                    }
                    catch (NumberFormatException nfEx) {
                        logger.warn("Error while parsing csv file:" + nfEx.getMessage());
                    }
                    rowCells[idx] = cell;
                }
                else if (colType.equals(MaestroCell.TYPE)) {
                    // A Maestro column value is a path whose file contents become the cell.
                    String maeData = MAEFileUtils.readFileIntoString(val);
                    rowCells[idx] = MAEFileUtils.createMaestroInstance(maeData);
                }
                else if (colType.equals(DesmondCell.TYPE)) {
                    // The trajectory value is passed through as given, without reading the file
                    // here.
                    rowCells[idx] = MAEFileUtils.createDesmondTrajectoryInstance(val);
                }
                else if (colType.equals(SmilesCell.TYPE)) {
                    rowCells[idx] = MAEFileUtils.createSmilesInstance(val);
                }
                else {
                    logger.warn("Unsupported column type at index:" + idx);
                    rowCells[idx] = DataType.getMissingCell();
                }
            }

            bdc.addRowToTable(new DefaultRow(NodeUtils.getNextRowKey(bdc), rowCells));
        }// while ( ( line = br.readLine() ) != null )

        }
        finally {
            br.close();
        }
        return;
    }

    /**
     * Creates DataTableSpec from the list of columns for the table
     *
     * @param specs - specs for one table
     * @return DataTableSpec
     */
    protected DataTableSpec createTableSpecs(final List<Pair<String, DataType>> specs) {
        DataColumnSpec[] colSpecs = new DataColumnSpec[specs.size()];
        for (int idx = 0; idx < specs.size(); idx++) {
            Pair<String, DataType> col = specs.get(idx);
            colSpecs[idx] = new DataColumnSpecCreator(col.getFirst(), col.getSecond()).createSpec();
        }

        return new DataTableSpec(colSpecs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // The settings stay null until loadValidatedSettingsFrom runs, so an unconfigured node
        // cannot be executed.
        if (this.m_frSettings == null) {
            throw new InvalidSettingsException("FEP Reader needs to be setup");
        }

        // Unreachable locations only raise a warning here, since they may become reachable before
        // execution.
        if (this.m_frSettings.getDataFileLocations() != null) {
            List<URL> urls = this.m_frSettings.getDataFileLocations();
            // If the input file location hasn't been specified, then throw an exception
            if (urls.isEmpty()) {
                throw new InvalidSettingsException("FEP Reader needs to be setup");
            }

            // Test all URLs
            for (URL url : urls) {
                try {
                    FileUtil.openStreamWithTimeout(url).close();
                }
                catch (IOException ex) {
                    setWarningMessage("Cannot access '" + url + "': " + ex.getMessage());
                }
            }
        }

        // The spec is rebuilt on every configure, so toggling extraction never stacks trajectory
        // columns twice.
        m_analysisSpecs.clear();
        m_analysisSpecs.addAll(EDGE_TABLE_SPECS);
        if (m_extractTraj) {
            m_analysisSpecs.addAll(TRAJECTORY_TABLE_SPECS);
        }

        return new DataTableSpec[] { createTableSpecs(NODE_TABLE_SPECS), createTableSpecs(m_analysisSpecs),
                createTableSpecs(HEALTH_TABLE_SPECS) };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        if (settings == null) {
            throw new NullPointerException("Can't write filereader node settings into null config object.");
        }
        // An unconfigured node saves default file settings so the saved config always has the file
        // keys.
        FileTableSettings fileSettings = (this.m_frSettings != null) ? this.m_frSettings : new FileTableSettings();
        fileSettings.saveToConfiguration(settings);
        settings.addBoolean(CFG_EXTRACT_TRAJ, this.m_extractTraj);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

        printPluginVersion(settings);
        this.m_frSettings = new FileTableSettings(settings);

        // A missing key keeps the previous value, which starts as false. This lets settings saved
        // without the flag still load.
        try {
            this.m_extractTraj = settings.getBoolean(CFG_EXTRACT_TRAJ);
        }
        catch (InvalidSettingsException isex) {
            isex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    }

}
