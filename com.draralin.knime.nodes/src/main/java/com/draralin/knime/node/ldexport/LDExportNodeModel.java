/*
 * Exports a structure column of a KNIME table to a LiveReport by writing input files and running a
 * Python backend script as an external process. configure validates the credential port and the
 * table spec and records the structure column, its type and the entity-id column position; execute
 * later reads those fields, prepares input files, builds the command line in prepareCommand, runs
 * it through createExecThread, and publishes the report URL and id-map path as flow variables.
 * There are two modes: configured mode uses base64 config and export data saved from the dialog,
 * and one-step mode turns the m_oneStep* options into command flags. m_exitStatus is written by
 * the process thread and read by execute after executeAndUpdateViews returns.
 */
package com.draralin.knime.node.ldexport;

import com.draralin.knime.node.uploadtold.EntryType;
import com.draralin.knime.node.uploadtold.ResultWriter;
import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObject;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.ScriptLoader;
import com.draralin.knime.util.TypeObject;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of LDExport.
 *
 */
public class LDExportNodeModel extends SchroNodeModel {
	/**
	 * Passed to setJobname at the start of every execute.
	 */
	static String nodeName = "LDExport";
    /**
     * Structure column types accepted both by validateSpecs in configure and by
     * NodeUtils.prepareFileFromColumn in execute.
     */
    static String[] m_allowedInputTypes = { "Maestro", "Sdf", "Smiles" };
    static String[] m_allowedOutputTypes = {};
    
    /**
     * Only the column name is persisted; the index, type object and entity-id index are recomputed
     * in configure and stay -1/null until configure sees a non-null table spec.
     */
    String m_columnName = "";
    int m_columnIndex = -1;
    TypeObject m_inTypeObj = null;
    int m_entityIdColumnIndex = -1;
    
    static final String CFG_INP_FILE = "inp_file";
    /**
     * Base64 text that is decoded to read LIVEDESIGN_HOST and the report URL, and is also written
     * out as <jobname>.inp in prepareCommand; outside one-step mode, execute rejects it when it is
     * empty.
     */
    String m_inpData = "";
    
    static final String CFG_EXPORT_DATA_FILE = "export_data_file";
    /**
     * Base64 text written as <jobname>.json in prepareCommand; like m_inpData, it must be
     * non-empty outside one-step mode.
     */
    String m_exportData = "";

    static final String CFG_ONE_STEP_EXPORT = "one_step_export";
    /**
     * When true, m_inpData and m_exportData are ignored and the m_oneStep* fields below become
     * backend flags instead.
     */
    boolean m_oneStepExport = false;
    
    static final String CFG_ONE_STEP_LIVEREPORT = "one_step_livereport";
    String m_oneStepLiveReport = "";
    
    static final String CFG_ONE_STEP_PROJECT = "one_step_project";
    /**
     * A blank or whitespace-only value drops the -project_name flag entirely.
     */
    String m_oneStepProject = "Global";
    
    static final String CFG_ONE_STEP_COMPOUNDS_ONLY = "one_step_compounds_only";
    boolean m_oneStepCompoundsOnly = false;

    static final String CFG_ONE_STEP_PUBLISH = "one_step_publish";
    boolean m_oneStepPublish = false;

    static final String CFG_ONE_STEP_GENERIC_ENTITIES = "one_step_generic_entities";
    boolean m_oneStepGenericEntities = false;
 
    static final String BACKEND_SCRIPT = "export_to_ld.py";

    /**
     * The whole line must match because of ^ and $; for "3 compounds have been added to the
     * LiveReport: X", group 2 is "X" (the space after the colon is outside the group).
     */
    final static Pattern EXPORT_LR_URL_REPORT_PATTERN = Pattern.compile("^(.*) have been added to the LiveReport: (.*)$");    
    
    static final int NUM_INPORTS = 2;
    static final int NUM_OUTPORTS = 0;
	/**
	 * execute and configure index the table as [0] directly, which agrees with DATA_PORT; the
	 * connection spec is read at CREDENTIAL_PORT, which is 1.
	 */
	static final int DATA_PORT = 0;
    static final int CREDENTIAL_PORT = DATA_PORT + 1;

    /**
     * Header that the entity-id column is forced to in the properties table, and the value passed
     * with -identifier.
     */
    static final String ENTITY_ID_COLUMN = "Entity ID";
    /**
     * execute writes <jobname>_props.csv in m_tempDir and prepareCommand checks that same path, so
     * both must build the name identically.
     */
    static final String PROPERTY_FILE_SUFFIX = "_props.csv";
    static final String flowVariablePrefix = "LDExport";
    
    /**
     * 0 on success, -1 after an IOException or InterruptedException in the thread, otherwise the
     * process exit code.
     */
    protected int m_exitStatus = 0;
    private ConnectionInformation m_connectionInformation;
    
    /** List of knime scripts needed for this node. */
    static final List<String> KNIME_SCRIPTS = Arrays.asList(BACKEND_SCRIPT,
            "knime_ld_utils.py");

    /** A script loader to load the KNIME python scripts for this node from the plugin onto the Draralin installation */
    static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

    static {
        // Registration happens once per class, so all instances share this loader; execute calls
        // loadAll before the process thread is created.
        KNIME_SCRIPTS_LOADER.addScripts(KNIME_SCRIPTS);
    }
    
    /**
     * The table comes in at port 0 and the connection information at port 1; there are no output
     * ports.
     */
    protected LDExportNodeModel(int numViews) {
    	super(new PortType[] {BufferedDataTable.TYPE, ConnectionInformationPortObject.TYPE,},
                new PortType[]{}, numViews);
    }

    @Override
    protected BufferedDataTable[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
    	
    	checkLicense();
    	checkDraralin();
    	clearAllViews();
        // m_exec must be set before prepareTableForProperties and ResultWriter run, because both
        // build or write tables through it.
        m_exec = exec;
    	setJobname(nodeName);
    	setTempFile();

        // In one-step mode, configure's LiveReport check stands in for this requirement.
        if (!m_oneStepExport) {
            if(m_inpData.isEmpty() || m_exportData.isEmpty()) {
                throw new InvalidSettingsException("Node must be configured at least once by clicking the 'Settings' button");
            }
        }
        
        // prepare input file
        File inputFile = null;
        
        // Generic entities are handled only in one-step mode; every other case writes the whole
        // column into one structure file through NodeUtils.
        if (m_oneStepExport && m_oneStepGenericEntities) {
            BufferedDataTable inTable = (BufferedDataTable) inData[0];
            // write one structure file per row, named by its entity id
            inputFile = prepareInputfiles(inTable);
            // If the input has additional columns, prepare properties file
            if (!m_oneStepCompoundsOnly && inTable.getDataTableSpec().getNumColumns() > 2) {
                BufferedDataTable bdt = prepareTableForProperties(inTable);
                // generate properties file
                File propertiesFile = new File(m_tempDir, m_jobname+PROPERTY_FILE_SUFFIX);
                ResultWriter resultsWriter = new ResultWriter(m_exec, bdt, null, new EntryType("Ligands"));
                resultsWriter.prefixRowIdColumn(false);
                // This path is the one prepareCommand later tests with exists().
                resultsWriter.write(propertiesFile);
            }
        } else {
            inputFile = NodeUtils.prepareFileFromColumn((BufferedDataTable)inData[0],
                m_jobname,
                m_columnName,
                m_allowedInputTypes,
                m_tempDir,
                logger,
                false,
                m_tempFileObj.getFiles(),
                null);
        }
        
        SCommand command = new SCommand();
        command.setKNIMEScript(BACKEND_SCRIPT);
        // prepareCommand may throw on a host mismatch or a bad login mode, and in configured mode
        // it writes the .inp and .json files, so it runs before any process is started.
        prepareCommand(inputFile, command);
        
        // In configured mode the URL is known from the saved config and pushed up front; a URL
        // found in the console output after the run replaces it.
        if (!m_oneStepExport) {
            Map<String, String> inputConfigMap = MAEFileUtils.parseInputConfig(
                MAEFileUtils.base64StringToString(m_inpData));
            // get livereport url
            String lrUrl = LiveDesignUtils.getLiveReportURL(inputConfigMap);
            pushFlowVariableString("lr_url", lrUrl);
            logger.infoWithFormat("Structures will be exported to Live Report: %s", lrUrl);
        }

        KNIME_SCRIPTS_LOADER.loadAll();
        createExecThread(command);

        // start thread and monitor it
        setStatus(SchroNodeModel.Status.RUNNING);
        // m_exitStatus is checked as soon as this call returns.
        executeAndUpdateViews();

        if(m_exitStatus != 0) {
            logger.error("Backend returned an exit status: " + m_exitStatus);
            // For example, a one-step generic-entity run yields "Error in exporting entities to
            // LiveDesign."; any other run says "structures".
            String item = m_oneStepExport && m_oneStepGenericEntities ? "entities": "structures";
        	throw new Exception(String.format("Error in exporting %s to LiveDesign.", item));
        }
        
        // parse log (console) to extract the livereport url
        for (String line : getViewText(0).toString().split("\n")) {
            Matcher matcher = EXPORT_LR_URL_REPORT_PATTERN.matcher(line);
            if (matcher.find()) {
                pushFlowVariableString("lr_url", matcher.group(2).trim());
                break;
            }           
        }

        // Cancellation is checked only after the exit status and URL parsing; cleanup matches the
        // normal path below, but the method then throws instead of finishing.
        if(m_isCanceled) {
        	// clean temporary files
        	m_tempFileObj.cleanupReaders();
            closeAllViewStreams();
            if(DraralinUIPlugin.deleteTempFiles()) {
            	m_tempFileObj.cleanup();
            }
        	beforeCanceledException();
            throw new Exception("Canceled");
        }

		// Earlier LDExport variables are cleared before backend and ge_id_mapfile are pushed.
		resetFlowVariables(flowVariablePrefix);
        // add backend information as flow variables
        pushFlowVariableString("backend", BACKEND_SCRIPT);

        // path of the map file from generic entity ids to LD ids for this job
        File geIdsMapfile = new File(m_tempDir, String.format("idmap_%s.csv", m_jobname));
        // Only the path idmap_<jobname>.csv in the temp directory is published; the file's
        // existence is not checked here.
        pushFlowVariableString("ge_id_mapfile", geIdsMapfile.getAbsolutePath());

        // clean temporary files
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();
        if(DraralinUIPlugin.deleteTempFiles()) {
        	m_tempFileObj.cleanup();
        }

        exec.setProgress(1, "Finished");
        setStatus(SchroNodeModel.Status.FINISHED);
        // The context is dropped so it is not kept after the run.
        m_exec = null;

        return null;
    }
    /*
     * Generate input file for the given table
     * 1. One file per row, name: Entity_id.extension
     * 2. Input file has list of all files created above, one in each line.
     * Returns the input file which is a text file with the names of all files that backend script will process.
     */
    protected File prepareInputfiles (BufferedDataTable inData) throws Exception{
    	// check for errors in input
    	// 1. mol id column should be present
    	// 2. If additional column available it should be of string type containing entity ids
    	// these verifications are already performed in configure method
        int rowNum = 1;
        // -1 is passed as moleculeNameIndex for every row; rowNum starts at 1 and advances only
        // for non-SMILES rows.
        int moleculeNameIndex = -1;

        File tmpDir = new File(m_tempDir, m_jobname);
        // mkdirs also returns false when the directory already exists, so this throws in that case
        // too.
        boolean status = tmpDir.mkdirs();
        if (!status) {
            throw new Exception("Failed to create " + tmpDir.getAbsolutePath());
        }
    	File inputFile = new File(m_tempDir, m_jobname + ".txt");
        // Comparing canonical paths resolves ".." and links first: entity id "../x" gives
        // tmpDir/../x plus the extension, which resolves outside tmpDir and triggers the
        // exception.
        File canonicalTmpDir = tmpDir.getCanonicalFile();

    	FileWriter fw = new FileWriter(inputFile);
    	try {

        // write an input file for each input row
        // file names will be _EntityId_.extension
        for (DataRow row: inData) {
            DataCell cell = row.getCell(m_columnIndex);
            // The cast depends on configure having required the StringCell type for this column.
            String entityId = ((StringValue)row.getCell(m_entityIdColumnIndex)).getStringValue();
            // For example, entity id "E-12" yields tmpDir/E-12 followed by the type's extension.
            File rowInputFile = new File(tmpDir, entityId + m_inTypeObj.getExt());
            if (!rowInputFile.getCanonicalFile().toPath().startsWith(canonicalTmpDir.toPath())) {
                fw.close();
                throw new Exception(String.format("Entity ID '%s' does not give a file name inside %s", entityId, tmpDir.getAbsolutePath()));
            }

            // SMILES rows are written as the raw SMILES text, while other types go through
            // MAEFileUtils with the running rowNum.
            if(m_inTypeObj.equals(TypeObject.SMILES)) {
                MAEFileUtils.writeStringToFile(rowInputFile, ((SmilesValue)cell).getSmilesValue());
            }else {
                MAEFileUtils.writeInputFileForCell(rowInputFile, m_inTypeObj.getTypeEnum(), cell, moleculeNameIndex,  rowNum, row);
                rowNum++;
            }

            // write to input file, one per line
            fw.write(rowInputFile.getAbsolutePath() + System.lineSeparator());
        }
    	} finally {
        fw.close();
    	}

        return inputFile;
    }

    /**
     * Renames the entity-id column to "Entity ID" if needed, then drops the structure column; for
     * columns [Mol, ID, logP] with the structure at 0, the result is [Entity ID, logP]. The rename
     * leaves indexes unchanged, so m_columnIndex still points at the structure column when it is
     * removed.
     */
    private BufferedDataTable prepareTableForProperties (BufferedDataTable inTable) throws CanceledExecutionException {
        BufferedDataTable bdt = inTable;
        DataTableSpec dts = bdt.getDataTableSpec();
        // if the column next to the compound column is not named Entity ID, create a table with that column spec renamed to Entity ID
        if (!dts.getColumnSpec(m_entityIdColumnIndex).getName().equals(ENTITY_ID_COLUMN)) {
            DataColumnSpec[] newSpecs = new DataColumnSpec[dts.getNumColumns()];
            for (int colIdx = 0; colIdx < dts.getNumColumns(); colIdx++) {
                // The replacement spec is typed StringCell, the same type configure demanded for
                // this column.
                newSpecs[colIdx] = colIdx == m_entityIdColumnIndex ? new DataColumnSpecCreator(ENTITY_ID_COLUMN, StringCell.TYPE).createSpec()
                    : dts.getColumnSpec(colIdx);
            }

            // Only the spec changes; the row data is kept.
            bdt = m_exec.createSpecReplacerTable(bdt, new DataTableSpec(newSpecs));
        }

        // remove structure column
        ColumnRearranger arranger = new ColumnRearranger(bdt.getDataTableSpec());
        arranger.remove(m_columnIndex);
        bdt  = m_exec.createColumnRearrangeTable(bdt, arranger, m_exec);
        return bdt;
    }
    
    protected void createExecThread(final SCommand command) {
    	// The thread runs the command in m_tempDir, attaches a console view, and waits for the
    	// process to exit; it is started elsewhere.
    	m_execThread = new Thread() {
            public void run() {
                try {
                    Process proc = null;
                    long startTime = System.currentTimeMillis();
                    // Reset so a status left over from a previous run does not carry over.
                    m_exitStatus = 0;

                    proc = command.exec(m_tempDir, null, null, null, false);
                    // The command is logged after it starts, with the password left out.
                    LiveDesignUtils.logCommandWithoutPassword(command.join(), logger);

                    // This view at index 0 is the one execute later reads with getViewText(0).
                    m_views.add(new ViewData(LDExportNodeModel.this, m_viewSource.STDOUTERR, m_viewDest.CONSOLE, proc, 0));
                    m_allProcs.add(proc);
                    m_exitStatus = proc.waitFor();

                    // On cancel only the timing log is skipped; the status from waitFor remains.
                    if (m_isCanceled) {
                        return;
                    }

                    logger.info("Completed time " + getElapsedTime(startTime));
                } catch (IOException ioe) {
                    // -1 makes execute throw its export error.
                    m_exitStatus = -1;
                    ioe.printStackTrace();
                } catch (InterruptedException ie) {
                    m_exitStatus = -1;
                    ie.printStackTrace();
                }
            }
        };
    }

    /**
     * Validates the host and writes config files in configured mode, then appends arguments as
     * flag/value pairs in a fixed order.
     */
    protected void prepareCommand(File infile, SCommand command) throws Exception{
        String host = m_connectionInformation.getHostWithProtocol();
        String configuredHost="";
        if (!(m_oneStepExport)) {
        // host is checked with configured host. throw an error if not matching
            Map<String, String> inputConfigMap = MAEFileUtils.parseInputConfig(
                MAEFileUtils.base64StringToString(m_inpData));
            configuredHost = inputConfigMap.get("LIVEDESIGN_HOST");
            if (!host.equals(configuredHost)) {
                throw new InvalidSettingsException(String.format("Current host %s from connection information, is not matching configured host %s", host, configuredHost));
            }

            // generate .inp file
            File inpFile = new File(m_tempDir, m_jobname + ".inp");
            // Neither file path goes onto the command line; the process runs in m_tempDir and
            // receives -jobname.
            MAEFileUtils.writeBase64StringToFile(inpFile, m_inpData);
            //generate export file
            File exportDataFile = new File(m_tempDir, m_jobname + ".json");
            MAEFileUtils.writeBase64StringToFile(exportDataFile, m_exportData);
        }
        // set command
        command.add("-jobname");
        command.add(m_jobname);

        command.add("-host");
        command.add(host);
        // SSO is tested first, so it wins if both modes report true; if neither is true, the else
        // branch throws.
        if (m_connectionInformation.ssoMode()) {
            // case for sso login
            command.add("-ssotoken");
            command.add(m_connectionInformation.getSSOToken());
        }
        else if (m_connectionInformation.credentialsMode()) {
            // case for credentials login
            command.add("-username");
            command.add(m_connectionInformation.getUser());
            command.add("-password");
            // The password travels as a command argument, which is why logging goes through
            // logCommandWithoutPassword.
            command.add(m_connectionInformation.getPassword());
        }
        else throw new InvalidSettingsException("Invalid connection mode: "+m_connectionInformation.getLoginMode());

        command.add("-input_file");
        command.add(infile.getAbsolutePath());

        if (m_oneStepExport) {
            command.add("-livereport");
            command.add(m_oneStepLiveReport);
            // The check trims the value, but the untrimmed value is what gets passed.
            if (!m_oneStepProject.trim().isEmpty()) {
                command.add("-project_name");
                command.add(m_oneStepProject);
            }
            if (m_oneStepCompoundsOnly) {
                command.add("-compounds_only");
            }
            if (m_oneStepPublish) {
                command.add("-publish");
            }
            if (m_oneStepGenericEntities) {
                command.add("-generic_entities");
                File propertiesFile = new File(m_tempDir,m_jobname+PROPERTY_FILE_SUFFIX);
                // The file exists only when execute wrote it for a table with more than two
                // columns; -props_file and -identifier are always added together.
                if (!m_oneStepCompoundsOnly && propertiesFile.exists()) {
                    command.add("-props_file");
                    command.add(propertiesFile.getAbsolutePath());
                    // identifier column is always "Entity ID"
                    command.add("-identifier");
                    command.add(ENTITY_ID_COLUMN);
                }
            }
        }
    }

    @Override
    protected DataTableSpec[] configure(final PortObjectSpec[] inSpecs)
    		throws InvalidSettingsException {
        // Validates the connection and, when a table spec is present, resolves the structure
        // column and, in generic-entity mode, the adjacent entity-id column.
        if(inSpecs == null) {
            throw new InvalidSettingsException("Configure received null specs.");
        }

        // Stored here and reused by prepareCommand during execute.
        m_connectionInformation = LiveDesignUtils.getValidatedConnectionInformation(inSpecs[CREDENTIAL_PORT]);
        if (m_oneStepExport) {
            // isBlank also rejects whitespace-only IDs.
            if (m_oneStepLiveReport.isBlank()) {
                throw new InvalidSettingsException("LiveReport ID must be specified.");
            }
        }

        // With a null table spec, the indexes and type object keep whatever values they had
        // before.
        if(inSpecs[0] != null) {
            DataTableSpec dts = (DataTableSpec)inSpecs[0];
            // check for valid columns
            m_columnName = validateSpecs(dts, m_columnName, m_allowedInputTypes);
            // get column index
            m_columnIndex = dts.findColumnIndex(m_columnName);
            // check if there is string column next to molecule column. That would be used as Entity ID
            m_entityIdColumnIndex = m_columnIndex + 1;

            if (m_oneStepExport && m_oneStepGenericEntities) {
                // For example, with 3 columns and the structure at index 2, index 3 is out of
                // range and this throws.
                if (dts.getNumColumns() <= m_entityIdColumnIndex ) {
                    throw new InvalidSettingsException(String.format("To export as generic entities, a String type column containing entity ids should be specified next to '%s' column", m_columnName));
                }
                DataColumnSpec entityIdColspec = dts.getColumnSpec(m_entityIdColumnIndex);
                String entityIdColname = entityIdColspec.getName();
                // This compares type identity, so only exactly StringCell passes, not other
                // string-compatible types.
                if (entityIdColspec.getType() != StringCell.TYPE) {
                    throw new InvalidSettingsException(String.format("To export as generic entities, the column next to '%s' should be a String type containing the entity ids", m_columnName));
                }
                logger.infoWithFormat("'%s' column will be used as Entity ID column", entityIdColname);
            }
            // The type object decides the file extension and the SMILES branch in
            // prepareInputfiles.
            m_inTypeObj = TypeObject.get(dts.getColumnSpec(m_columnName).getType());
        }
        // There are no output ports, so there are no output specs.
        return null;
    }

    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
    		throws InvalidSettingsException {

        // Each key below is read independently; a missing key logs at debug level and keeps the
        // field's current value, so older settings load with the defaults.
        printPluginVersion(settings);

        try {
            // Any failure leaves m_columnName unchanged, so the user picks the column in the
            // dialog.
            m_columnName = settings.getString("column_name");
        }
        catch (Exception e) {
            ;//Do not set a default here we want user to select from column list.
        }

        try {
            m_inpData = settings.getString(CFG_INP_FILE);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_exportData = settings.getString(CFG_EXPORT_DATA_FILE);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepExport = settings.getBoolean(CFG_ONE_STEP_EXPORT);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepLiveReport = settings.getString(CFG_ONE_STEP_LIVEREPORT);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepProject = settings.getString(CFG_ONE_STEP_PROJECT);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepCompoundsOnly = settings.getBoolean(CFG_ONE_STEP_COMPOUNDS_ONLY);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepPublish = settings.getBoolean(CFG_ONE_STEP_PUBLISH);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }

        try {
            m_oneStepGenericEntities = settings.getBoolean(CFG_ONE_STEP_GENERIC_ENTITIES);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
    }

    protected void saveSettingsTo(final NodeSettingsWO settings){
        // Writes every key that loadValidatedSettingsFrom reads, using the same key strings.
        settings.addString("column_name", m_columnName);
        settings.addString(CFG_INP_FILE, m_inpData);
        settings.addString(CFG_EXPORT_DATA_FILE, m_exportData);

        settings.addBoolean(CFG_ONE_STEP_EXPORT, m_oneStepExport);
        settings.addString(CFG_ONE_STEP_LIVEREPORT, m_oneStepLiveReport);
        settings.addString(CFG_ONE_STEP_PROJECT, m_oneStepProject);
        settings.addBoolean(CFG_ONE_STEP_COMPOUNDS_ONLY, m_oneStepCompoundsOnly);
        settings.addBoolean(CFG_ONE_STEP_PUBLISH, m_oneStepPublish);
        settings.addBoolean(CFG_ONE_STEP_GENERIC_ENTITIES, m_oneStepGenericEntities);

        // Stored alongside the settings; loadValidatedSettingsFrom hands the settings to
        // printPluginVersion before reading anything else.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * Never throws, so any settings reach loadValidatedSettingsFrom, whose per-key try blocks
     * absorb missing keys.
     */
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    	
        // all settings have defaults
        logger.debug("Nothing to validate for this node, as we have defaults for all settings");

    }

}
