package com.draralin.knime.node.ldadmin;

import com.draralin.knime.node.uploadtold.UploadToLDNodeModel;
import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.SchrodMultiCellFactory;
import com.draralin.knime.util.ScriptLoader;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;

/**
 * <code>NodeModel</code> for any of the LiveDesign Admin CLI nodes
 */
public class LDAdminNodeModel extends SchroNodeModel {

    static String nodeName = "LDAdmin";

    static final int NUM_INPORTS = 1;

    static final int NUM_OUTPORTS = 1;

    static final int IN_PORT = 0;

    public static final String FROM_PREFERENCE_TEXT = "From the Preferences";

    public static final String SAME_AS_CURRENT_TEXT = "Same as current";

    public static final String USE_DEFAULT_FOLDER_TEXT = "Use Default Folder";

    // the command to run
    private Command m_command;

    // the allowed input column types
    static final String[] m_allowedInputTypes = { "String" };

    // Name of first column to use as input
    private String m_inputColumn1 = "";

    // Index of first column to use as input
    protected int m_columnIndex1 = -1;

    // Config key for second column to use as input for LD Admin
    static final String CFG_COLUMN_NAME_2 = "column_name_2";

    // Name of second column to use as input
    private String m_inputColumn2 = "";

    // Index of second column to use as input
    private int m_columnIndex2 = -1;

    // Config key used to store/retrieve the LD host
    static final String CFG_LD_HOST = "ldhost";

    // The LiveDesign host to use
    private String m_LDhost = FROM_PREFERENCE_TEXT;

    // The actual LiveDesign host (if 'From the Preferences' is chosen, this 
    // will be set to the actual host configured in the preferences)
    private String m_LDactualHost = "";

    // Config key used to store/retrieve the LD protocol hierarchy to use as 
    // new parent
    static final String CFG_LD_PROTOCOL = "ldprotocol";

    // The LiveDesign protocol to use
    private String m_LDProtocol = "";

    // Config key used to store/retrieve the folder column
    static final String CFG_LD_FOLDER_COLUMN = "folder_column";

    // The folder column to use
    private String m_folderColumn = USE_DEFAULT_FOLDER_TEXT;

    // the column index for the folder column
    private int m_folderColumnIndex = -1;

    // Config key to store/retrieve the default folder in which to create 
    // molecules
    static final String CFG_LD_DEFAULT_FOLDER = "default_folder";

    // The default folder to use
    public static final String DEFAULT_FOLDER = "KNIME";

    // Default folder in which to create molecules.
    private String m_defaultFolder = DEFAULT_FOLDER;

    // Config key used to store/retrieve the protocol project
    static final String CFG_PROJECTS = "projects";

    // The name of protocol runs project
    private String m_projects = "";

    // Config key used to store/retrieve the Draralin suite location
    static final String CFG_SCHROD_SUITE = "schrod_suite";

    // Path to the Draralin installation
    private String m_schrodSuite = FROM_PREFERENCE_TEXT;

    // Config key used to store/retrieve the pymol path to use for 
    // creating thumbnails for protocols. 
    static final String CFG_PYMOL_PATH = "pymol_path";

    // The path to the pymol program
    private String m_pymolPath = "";

    // extra args
    static final String CFG_EXTRA_ARGS = "extra_args";

    private String m_extraArgs = "";

    protected String m_baseCommand = "";

    // indicates if the node adds any output to the output table
    protected boolean m_hasOutput = false;

    // names of the columns with output
    protected List<String> m_columnNames = new ArrayList<>();

    static final int NUM_OUTPUT_COLUMNS = 4;

    private static final String OUTPUT_PREFIX = "Output:";

    static final String FLOWVARIABLE_PREFIX = "LDAdmin_";

    static final List<String> KNIME_SCRIPTS = Arrays.asList("knime_ld_utils.py", "LiveDesign_admin.py");

    static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

    static {
        KNIME_SCRIPTS_LOADER.addScripts(KNIME_SCRIPTS);
    }

    static final String BACKEND_SCRIPT = MAEFileUtils.prepareScriptCmd("LiveDesign_admin.py");

    static final String BACKEND_SCRIPT_FOR_OUTPUT = String.format("%s -FROM knime %s", 
            BackendConstants.DOLLAR_DRARALIN_RUN, "LiveDesign_admin.py");

    /**
     * Constructor for the node model.
     */
    protected LDAdminNodeModel(int numViews, Command command) {
        super(NUM_INPORTS, NUM_OUTPORTS, numViews);
        logger = NodeLogger.getLogger(LDAdminNodeModel.class);
        m_command = command;
        m_nodeName = nodeName;

        setDefaultExtraArgs();
    }

    /**
     * Constructor for the node model.
     */
    protected LDAdminNodeModel(int numViews, Command command, int optionalPortId) {
        super(SchroNodeModel.createPorts(NUM_INPORTS, new int[] { optionalPortId }),
              SchroNodeModel.createPorts(NUM_OUTPORTS, new int[0]), numViews);
        logger = NodeLogger.getLogger(LDAdminNodeModel.class);
        m_command = command;
        m_nodeName = nodeName;

        setDefaultExtraArgs();
    }

    protected void setDefaultExtraArgs() {
        if (m_command.isProtocol() && m_command.isUpload()) {
            m_extraArgs = "-standard";
        }
    }

    protected void setCommandType(String newType) {
        m_command.setType(newType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(BufferedDataTable[] inData) throws Exception {

        KNIME_SCRIPTS_LOADER.loadAll();

        m_baseCommand = String.format("%s %s", BACKEND_SCRIPT, getBaseArgs());

        m_hasOutput = false;

        ColumnRearranger rearranger = createColumnRearranger(inData[0].getDataTableSpec());
        BufferedDataTable outputBT = m_exec.createColumnRearrangeTable(inData[IN_PORT], rearranger, m_exec);

        if (!m_hasOutput) {
            setWarningMessage("All rows failed.");
        }
        return new BufferedDataTable[] { outputBT };
    }

    protected void setNodeMessage() {
        if (!m_hasOutput) {
            setWarningMessage("All rows failed.");
        }
    }

    protected String getBaseArgs() {
        // construct the base command for running the LD admin command
        Map.Entry<String, String> credentials = 
                LiveDesignUtils.getCredentials(getCredentialsProvider());
        final StringBuilder baseArgs = new StringBuilder();
        baseArgs.append(new StringBuilder(" -host ").append(m_LDactualHost).toString());
        baseArgs.append(new StringBuilder(" -username ").append(credentials.getKey()).toString());
        baseArgs.append(new StringBuilder(" -password ").append(credentials.getValue()).toString());
        if (m_command.hasDraralin()) {
            final String schrodSuite = UploadToLDNodeModel.getActualDraralin(m_schrodSuite);
            if (!schrodSuite.trim().isEmpty()) {
                baseArgs.append(new StringBuilder(" -draralin ").append(MAEFileUtils.doubleQuoteString(schrodSuite)).toString());
            }
        }
        if (m_command.hasPymol() && !m_pymolPath.trim().isEmpty()) {
            baseArgs.append(new StringBuilder(" -pymol_exec ").append(MAEFileUtils.doubleQuoteString(m_pymolPath)).toString());
        }
        if (m_command.isVerify()) {
            baseArgs.append(" -printreport");
        }

        return baseArgs.toString();
    }

    protected String getBaseCommandForOutput(String baseArgs) {
        ArrayList<String> cmdArray = NodeUtils.splitCommand(baseArgs);
        // remove password
        NodeUtils.updateCommandOption(cmdArray, "-password", "_rm_", " ", false);
        String baseCommandForOutput =
                String.format("%s %s", BACKEND_SCRIPT_FOR_OUTPUT, String.join(" ", cmdArray));
        return baseCommandForOutput;
    }

    protected String getAdditionalArgs(DataRow row) {

        final StringBuilder commandArgs = new StringBuilder();

        if (!m_command.isGeneric()) {
            // non-generic commands pass their type and mode
            commandArgs.append(new StringBuilder(" -type ").append(m_command.type()).toString());
            commandArgs.append(new StringBuilder(" -mode ").append(m_command.mode()).toString());
        }

        if (m_command.hasProtocol() && !m_LDProtocol.trim().isEmpty()) {
            commandArgs.append(new StringBuilder(" -parent ").append(MAEFileUtils.doubleQuoteString(m_LDProtocol)).toString());
        }

        if (m_command.hasProjects() && !m_projects.trim().isEmpty()) {
            commandArgs.append(new StringBuilder(" -projects ").append(MAEFileUtils.doubleQuoteString(m_projects)).toString());
        }

        String input1 = "";
        if (row != null && m_columnIndex1 >= 0) {
            final DataCell cell = row.getCell(m_columnIndex1);
            if (cell.isMissing())
                return "";
            else
                input1 = ((StringValue) cell).getStringValue();
        }
        String input2 = "";
        if (row != null && m_columnIndex2 >= 0) {
            final DataCell cell = row.getCell(m_columnIndex2);
            if (cell.isMissing())
                input2 = "";
            else
                input2 = ((StringValue) cell).getStringValue();
        }
        if (m_command.isUpload()) {
            commandArgs.append(new StringBuilder(" -file ").append(MAEFileUtils.doubleQuoteString(getFilePath(input1))).toString());
            if (!input2.isEmpty()) {
                commandArgs.append(new StringBuilder(" -name ").append(MAEFileUtils.doubleQuoteString(input2)).toString());
            }
            if (m_command.isModel() && input1.endsWith(".zip")) {
                commandArgs.append(" -standard");
            }
        } else if (m_command.isDownload()) {
            commandArgs.append(new StringBuilder(" -name ").append(MAEFileUtils.doubleQuoteString(input1)).toString());
        } else if (m_command.isVerify()) {
            commandArgs.append(new StringBuilder(" -name ").append(MAEFileUtils.doubleQuoteString(input1)).toString());
            commandArgs.append(new StringBuilder(" -file ").append(MAEFileUtils.doubleQuoteString(getFilePath(input2))).toString());
        } else if (m_command.isList() && m_command.isModel()) {
            commandArgs.append(new StringBuilder(" -parent ").append(MAEFileUtils.doubleQuoteString(input1)).toString());
        }

        if (m_command.isModel() && m_command.hasFolder()) {
            String folder = getFolder(row);
            if (!folder.isEmpty()) {
                commandArgs.append(new StringBuilder(" -folder ").append(MAEFileUtils.doubleQuoteString(folder)).toString());
            }
        }

        if (m_command.isGeneric()) {
            commandArgs.append(new StringBuilder(" -id ").append(MAEFileUtils.doubleQuoteString(input1)).toString());
        }

        commandArgs.append(new StringBuilder(" ").append(m_extraArgs).toString());

        return commandArgs.toString();
    }

    protected String getFilePath(String path) {
        path = MAEFileUtils.removeEnclosingQuotes(path);
        if (path.startsWith("file:") || path.startsWith("knime:")) {
            try {
                return FileUtil.getFileFromURL(SchrodFileUtils.stringToURL(path)).getAbsolutePath();
            } catch (MalformedURLException ex) {
                logger.warn(ex.getMessage());
            }
        }
        return path;
    }

    protected String getAdditionalArgsForOutput(String additionalArgs) {
        ArrayList<String> cmdArray = NodeUtils.splitCommand(additionalArgs);
        String filepath = NodeUtils.getCommandOption(cmdArray, "-file", " ");
        if (filepath == null) {
            // no file option, leave the additional args unchanged
            return additionalArgs;
        }
        filepath = MAEFileUtils.removeEnclosingQuotes(filepath);
        // store only the file name instead of the full path
        File fileObj = new File(filepath);
        // if the file doesn't exist, keep the string as typed
        final String filename = fileObj.exists() ? fileObj.getName() : filepath;
        NodeUtils.updateCommandOption(cmdArray, "-file", MAEFileUtils.doubleQuoteString(filename), " ", false);

        return String.join(" ", cmdArray);
    }

    protected String getFolder(DataRow row) {
        String folder = m_defaultFolder;
        if (m_folderColumnIndex != -1) {
            final DataCell cell = row.getCell(m_folderColumnIndex);
            if (!cell.isMissing()) {
                folder = ((StringValue) cell).getStringValue();
            }
        }
        return folder;
    }

    public static String parseOutput(File outfile) {
        String outputValue = "";
        try (Stream<String> lines = Files.lines(Paths.get(outfile.getAbsolutePath()))) {
            outputValue = lines
                    .filter(line -> line.startsWith(OUTPUT_PREFIX))
                    .map(line -> line.substring(OUTPUT_PREFIX.length()))
                    .findFirst()
                    .orElse("");
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return outputValue;
    }

    protected String executeBackend(String command, File outFile) {
        logger.debugWithFormat("Command output written to %s", outFile.getAbsolutePath());
        LiveDesignUtils.logCommandWithoutPassword(command, logger);

        String location = null;
        

        try {
            final Process proc = MAEFileUtils.exec(command, null, m_tempDir, outFile, null, false);

            // create a console view for the log file and add it to the views list
            final ViewData vData = new ViewData(this, outFile, m_viewDest.CONSOLE, 0);
            m_views.add(vData);

            MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);

            final int exitStatus = proc.exitValue();

            checkAndUpdateViews();

            if (exitStatus == 0) { // only if we successfully exited do we proceed

                location = parseOutput(outFile).trim();
                if (!location.isBlank()) {
                    m_hasOutput = true;
                }
            } else {
                // log the failure
                logger.error(new StringBuilder("Backend returned an exit status: ").append(exitStatus).toString());
                logger.error(String.format("Error in %s %s.", m_command.type(), m_command.mode()));
            }
        } catch (IOException | InterruptedException ioex) {
            ioex.printStackTrace();
        }
        return location;
    }

    /**
     * Get the list of cells to be added to the row.
     * The cells hold the command output, the command log, the command and the
     * additional arguments. If the process didn't produce output, the first cell
     * is missing. If the input cell is missing, all cells are missing.
     * @param row the input row
     * @param colNames the columns' names
     * @return Array of cells to be added to the row
     */
    public DataCell[] getCells(DataRow row, List<String> colNames) {
        // from the row, get the parameters to process the molecule
        final String additionalArgs = getAdditionalArgs(row);

        if (additionalArgs.isEmpty()) {
            return new DataCell[] { DataType.getMissingCell(), DataType.getMissingCell(), 
                    DataType.getMissingCell(), DataType.getMissingCell()};
        }

        final String command = String.format("%s %s", m_baseCommand, additionalArgs);

        String outFileName = "";
        if (row != null) {
            final String rowStr = row.getKey().getString();
            logger.debugWithFormat("Executing %s...", rowStr);
            outFileName = String.format("%s_%s.log", m_jobname, rowStr);
        } else {
            outFileName = new StringBuilder(String.valueOf(m_jobname)).append(".log").toString();
        }
        File outFile = new File(m_tempDir, outFileName);

        final List<DataCell> dataCells = new ArrayList<>();
        
        // execute the command
        String location = executeBackend(command, outFile);
        if (location != null) {
            dataCells.add(StringCell.StringCellFactory.create(location));
        } else {
            dataCells.add(DataType.getMissingCell());
        }

        StringBuilder commandOutput = new StringBuilder();

        try {
            // set the output log file as a TextFileCell
            final BufferedReader br = new BufferedReader(new FileReader(outFile));
            String line = "";
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    commandOutput.append(new StringBuilder(line).append(MAEFileUtils.newline).toString());
                }
            }
            br.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        dataCells.add(MAEFileUtils.createTextFileInstance(commandOutput.toString()));
        dataCells.add(StringCell.StringCellFactory.create(getBaseCommandForOutput(getBaseArgs())));
        dataCells.add(StringCell.StringCellFactory.create(getAdditionalArgsForOutput(additionalArgs)));
        return dataCells.toArray(new DataCell[] { });
    }

    protected void populateDataColumnSpecs(DataColumnSpec[] dcs) {
        m_columnNames.clear();
        String outColumn1 = "";
        if (m_command.isUpload()) {
            outColumn1 = "URL";
        }
        else if (m_command.isDownload()) {
            outColumn1 = "path";
        }
        else if (m_command.isVerify()) {
            outColumn1 = "status";
        }
        m_columnNames.add(String.format("%s %s", m_command.type(), outColumn1));
        m_columnNames.add(String.format("%s %s logs", m_command.type(), m_command.mode()));
        m_columnNames.add(String.format("%s %s command", m_command.type(), m_command.mode()));
        m_columnNames.add(String.format("%s %s additional args", m_command.type(), m_command.mode()));
        dcs[0] = new DataColumnSpecCreator(m_columnNames.get(0), StringCell.TYPE).createSpec();
        dcs[1] = new DataColumnSpecCreator(m_columnNames.get(1), TextFileCell.TYPE).createSpec();
        dcs[2] = new DataColumnSpecCreator(m_columnNames.get(2), StringCell.TYPE).createSpec();
        dcs[3] = new DataColumnSpecCreator(m_columnNames.get(3), StringCell.TYPE).createSpec();
    }

    private ColumnRearranger createColumnRearranger(DataTableSpec spec) {
        ColumnRearranger rearranger = new ColumnRearranger(spec);
        DataColumnSpec[] dcs = new DataColumnSpec[NUM_OUTPUT_COLUMNS];
        populateDataColumnSpecs(dcs);
        SchrodMultiCellFactory outCellsFactory = new SchrodMultiCellFactory(this, dcs, m_columnNames);

        // Add the column producing the output info
        rearranger.append(outCellsFactory);

        return rearranger;
    }

    /**
     * {@inheritDoc}
     */
    protected void validate(DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // check to make sure the LiveDesign host is a valid configuration host
        try {
            m_LDactualHost = LiveDesignUtils.getActualHost(m_LDhost);
        } catch (InvalidSettingsException iex) {
            throw new InvalidSettingsException(new StringBuilder(String.valueOf(iex.getMessage()))
                    .append(" Please specify a valid LiveDesign host").toString());
        }

        final DataTableSpec inSpec = inSpecs[IN_PORT];
        if (inSpec == null) {
            return;
        }

        // Set column to be the one passed in and validate that it's the right type
        m_inputColumn1 = validateSpecs(inSpecs[IN_PORT], m_inputColumn1, m_allowedInputTypes);

        m_columnIndex1 = inSpec.findColumnIndex(m_inputColumn1);

        // set the second column when the command takes a new name or a reference
        if (m_command.hasNewName() || m_command.hasReference()) {
            if (m_inputColumn2.isEmpty()) {
                m_columnIndex2 = -1;
            }
            else if (inSpec.containsName(m_inputColumn2)) {
                m_columnIndex2 = inSpec.findColumnIndex(m_inputColumn2);
            }
            else {
                logger.warnWithFormat("Selected column '%s' does not exist in input columns.", m_inputColumn2);
                m_inputColumn2 = "";
                m_columnIndex2 = -1;
            }
        }

        // set the folder column if the command uses folders
        m_folderColumnIndex = -1;
        if (m_command.hasFolder() && m_folderColumn.equals(USE_DEFAULT_FOLDER_TEXT) == false) {
            if (inSpec.containsName(m_folderColumn)) {
                m_folderColumnIndex = inSpec.findColumnIndex(m_folderColumn);
            }
            else {
                logger.warnWithFormat("Selected folder column '%s' does not exist in input columns", m_folderColumn);
                m_folderColumnIndex = -1;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException {

        validate(inSpecs);

        ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
        return new DataTableSpec[] { rearranger.createSpec() };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Save user settings to the config object.

        settings.addString("column_name", m_inputColumn1);
        if (m_command.hasNewName() || m_command.hasReference()) {
            settings.addString(CFG_COLUMN_NAME_2, m_inputColumn2);
        }
        settings.addString(CFG_LD_HOST, m_LDhost);
        if (m_command.hasProtocol()) {
            settings.addString(CFG_LD_PROTOCOL, m_LDProtocol);
        }
        if (m_command.hasFolder()) {
            settings.addString(CFG_LD_DEFAULT_FOLDER, m_defaultFolder);
            settings.addString(CFG_LD_FOLDER_COLUMN, m_folderColumn);
        }
        if (m_command.hasProjects()) {
            settings.addString(CFG_PROJECTS, m_projects);
        }
        if (m_command.hasDraralin()) {
            settings.addString(CFG_SCHROD_SUITE, m_schrodSuite);
        }
        if (m_command.hasPymol()) {
            settings.addString(CFG_PYMOL_PATH, m_pymolPath);
        }
        settings.addString(CFG_EXTRA_ARGS, m_extraArgs);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Read the settings from the config object.

        printPluginVersion(settings);

        m_inputColumn1 = settings.getString("column_name");
        if (m_command.hasNewName() || m_command.hasReference()) {
            try {
                m_inputColumn2 = settings.getString(CFG_COLUMN_NAME_2);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }
        try {
            m_LDhost = settings.getString(CFG_LD_HOST);
        }
        catch (InvalidSettingsException e) {
            // optional setting, keep the default
        }
        if (m_command.hasProtocol()) {
            try {
                m_LDProtocol = settings.getString(CFG_LD_PROTOCOL);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }
        if (m_command.hasFolder()) {
            try {
                m_defaultFolder = settings.getString(CFG_LD_DEFAULT_FOLDER);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
            try {
            m_folderColumn = settings.getString(CFG_LD_FOLDER_COLUMN);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }
        if (m_command.hasProjects()) {
            try {
                m_projects = settings.getString(CFG_PROJECTS);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }
        if (m_command.hasDraralin()) {
            try {
                m_schrodSuite = settings.getString(CFG_SCHROD_SUITE);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }
        if (m_command.hasPymol()) {
            try {
                m_pymolPath = settings.getString(CFG_PYMOL_PATH);
            }
            catch (InvalidSettingsException e) {
                // optional setting, keep the default
            }
        }

        try {
            m_extraArgs = settings.getString(CFG_EXTRA_ARGS);
        } catch (InvalidSettingsException e) {
            // optional setting, keep the default
        }
    }

}
