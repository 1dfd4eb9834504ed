package com.draralin.knime.node.uploadtold;

import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.port.connection.ConnectionInformationPortObject;
import com.draralin.knime.service.LDItems;
import com.draralin.knime.type.hypothesis.HypothesisCell;
import com.draralin.knime.type.maestro.MaestroCell;
import com.draralin.knime.type.surface.SurfaceCell;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SFlowVariableUtils;
import com.draralin.knime.util.SWorkflowUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.ScriptLoader;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.NotImplementedException;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Base node model for uploading the current KNIME workflow as a model to LiveDesign.
 */
public abstract class UploadToLDBaseNodeModel extends SchroNodeModel {

    // Input/Output ports
    static final int m_numInports = 1;

    static final int m_numOutports = 0;

    static final int IN_PORT = 0;

    static final int CREDENTIAL_PORT = 1;

    /**
     * configure passes these names to NodeUtils.checkInputValidity to restrict the input column
     * types.
     */
    static final String[] m_allowedInputTypes = {"Maestro", "String", "Integer", "Double",
            "PNGImage", "SVGImage", "Surface", "Hypothesis .phypo", "Path" };

    public static final String FROM_PREFERENCE_TEXT = "From the Preferences";

    public static final String SAME_AS_CURRENT_TEXT = "Same as current";

    static final String CFG_LD_HOST = "ldhost";

    protected String m_LDhost = FROM_PREFERENCE_TEXT;

    static final String CFG_LD_PROJECT = "ldproject";

    protected String m_LDProject = FROM_PREFERENCE_TEXT;

    static final String CFG_LD_FOLDER = "folder";

    public static final String LD_ROOT_FOLDER = "Computational Models";

    public static final String DEFAULT_FOLDER = "KNIME";

    protected String m_modelFolder = FROM_PREFERENCE_TEXT;

    static final String CFG_SCHROD_SUITE = "schrod_suite";

    protected String m_schrodSuite = FROM_PREFERENCE_TEXT;

    static final String CFG_CORPORATE_ID_COLUMN = "corp_id_column";

    protected String m_corpIDColumn = "";

    static final String CFG_OVERWRITE_MODEL = "overwrite_model";

    protected boolean m_overwriteModel = true;

    static final String CFG_PRESERVE_MODEL_DATA = "preserve_model_data";

    protected boolean m_preserveModelData = false;

    static final String CFG_ENTRY_TYPE = "entry_type";

    protected EntryType m_entryType = new EntryType("Ligands");

    protected LiveDesignUtils.ProtocolType m_protocolTypeFromFV = null;

    protected int m_exitStatus = 0;

    static final String BACKEND_SCRIPT = "upload_to_ld.py";

    protected ConnectionInformation m_connectionInformation;

    static final Map<String, String> COMMAND_TYPES;

    static final String CFG_COMMAND_TYPE = "command_type";

    protected String m_commandType = "Normal";

    static final String CFG_PYMOL_SCRIPT = "pymol_script";

    protected String m_pymolScript = "";

    static final String LD_PROTOCOLS_LOCATION = "data/livedesign_protocols";

    static final String KNIME_LIVEDESIGN_DIR = ".LiveDesign";

    static {
        // Keys are the dialog labels. Values are what the backend receives as -cmd_type.
        COMMAND_TYPES = new HashMap<>();
        COMMAND_TYPES.put("Realtime", "REALTIME");
        COMMAND_TYPES.put("Click To Run", "CLICK_TO_RUN");
        COMMAND_TYPES.put("Clustering", "CLUSTERING");
        COMMAND_TYPES.put("Normal", "NORMAL");
    }

    static final String FLOWVARIABLE_PREFIX = "Upload_";

    static final String EXECUTE_IN_LD = "EXECUTE_IN_LD";

    static final List<String> KNIME_SCRIPTS = Arrays.asList( //
        BACKEND_SCRIPT, //
        "knime_ld_utils.py", //
        "LiveDesign_admin.py" //
    );

    static final ScriptLoader KNIME_SCRIPTS_LOADER;

    static {
        KNIME_SCRIPTS_LOADER = new ScriptLoader();
        // The scripts are registered once per class load. execute calls loadAll before each run.
        KNIME_SCRIPTS_LOADER.addScripts(KNIME_SCRIPTS);
    }

    /**
     * Creates the model with a data table input and an optional connection information input.
     */
    protected UploadToLDBaseNodeModel(int numViews) {
      // Port 0 (IN_PORT) is the data table. Port 1 (CREDENTIAL_PORT) is an optional connection,
      // and its spec is null when unconnected.
      super(new PortType[] {BufferedDataTable.TYPE, ConnectionInformationPortObject.TYPE_OPTIONAL},
          new PortType[] {}, numViews);
    }

    @Override
    protected BufferedDataTable[] execute(final PortObject[] inData, final ExecutionContext exec)
        throws Exception {
      setExecutionContext(exec);
      preProcess();
      KNIME_SCRIPTS_LOADER.loadAll();

      BufferedDataTable dataTable = (BufferedDataTable) inData[0];

      // Headless runs, or runs with the EXECUTE_IN_LD flow variable, are treated as running inside
      // LiveDesign. They only write results.csv, relative to the process working directory, and
      // skip the save, packaging and upload steps below.
      if (GraphicsEnvironment.isHeadless() || getFlowVariables().containsKey(EXECUTE_IN_LD)) {
        // running inside LiveDesign: only write the results
        ResultWriter resultsWriter =
            new ResultWriter(m_exec, dataTable, m_corpIDColumn, m_entryType);
        // Flow variable references in the user PyMOL script are substituted before writing, using
        // the "Upload_" prefix.
        resultsWriter.setUserPyMOLScript(SFlowVariableUtils.replaceFlowVariables(m_pymolScript,
            getFlowVariables(), Optional.of(FLOWVARIABLE_PREFIX)));
        final File file = new File("results.csv");
        resultsWriter.write(file);
        return new BufferedDataTable[] {};
      }

      logger.debug("Saving workflow before uploading...");
      // The workflow is saved before copying its directory, so the packaged copy holds the current
      // on-disk state.
      SWorkflowUtils.saveWorkflow(UploadToLDBaseNodeModel.class, this, getExecutionContext());

      // reset the progress monitor before the upload part
      getExecutionContext().getProgressMonitor().reset();

      // get a copy of the current workflow in the jobname directory and build a knwf
      m_tempFileObj.setCleanAllWithJobname(false);
      File workflowDir = SchrodFileUtils.getCurrentWorkflowPath();
      // The uploaded model is named after the workflow directory.
      String modelName = workflowDir.getName();
      // This is the jobname directory under the temp dir. It is registered for cleanup and later
      // passed to the backend as -ld_folder.
      File tempLoc = new File(m_tempDir, m_jobname);
      m_tempFileObj.addFile(tempLoc);
      tempLoc.mkdirs();
      SchrodFileUtils.copyDirectory(workflowDir, tempLoc);
      // The copy lands as tempLoc/<workflow name>. Only this subdirectory is deleted after the
      // .knwf is built; tempLoc itself must survive until the backend has written .LiveDesign into
      // it.
      File srcWorkflowDir = new File(tempLoc, workflowDir.getName());
      File knimeWorkflowFile = SchrodFileUtils.createKNIMEWorkflowFile(srcWorkflowDir, m_tempDir,
          m_jobname);
      SchrodFileUtils.deleteDirectory(srcWorkflowDir);
      m_tempFileObj.addFile(knimeWorkflowFile);

      File predictionsFile = writePredictionsFile(dataTable.getDataTableSpec());

      SCommand command = new SCommand();
      setupCommand(command, knimeWorkflowFile, predictionsFile, modelName);
      prepareFinalCommand(command);

      // run back-end python to do work
      Process proc = command.exec(m_tempDir, null, null, null, false);
      // The command line is logged with credentials masked.
      LiveDesignUtils.logCommandWithoutCredentials(command, logger);
      MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);
      // A nonzero exit aborts before updateLiveDesignDirectory, so the workflow's own .LiveDesign
      // directory is left as it was.
      int exitStatus = proc.exitValue();
      if (exitStatus != 0) {
        logger.error("Backend returned an exit status: " + exitStatus);
        throw new Exception("Error in uploading model to LiveDesign.");
      }
      // back-end python should put the new .LiveDesign directory in the ld folder
      updateLiveDesignDirectory(tempLoc, workflowDir);
      postProcess();
      return null;
    }

    /**
     * Checks whether the protocol type selected in the dialog is the same as the one specified in
     * flowvariable.
     *
     * @return true if protocol type specified in dialog is same as the one in flowvariable, false
     *         otherwise
     */
    protected abstract boolean protocolSameAsCurrent();

    /**
     * Guess the ProtocolType enum based on the flow variable settings.
     *
     * @return the protocol type from the "protocol_type" flow variable, or the SDF reader compound
     *         structure type if that flow variable is not set
     * @throws InvalidSettingsException if the flow variable has an unsupported value
     */
    protected LiveDesignUtils.ProtocolType guessProtocolType() throws InvalidSettingsException {
      LiveDesignUtils.ProtocolType protocolType = null;
      Map<String, FlowVariable> fvMap = getFlowVariables();
      String param = "protocol_type";
      // The flow variable overrides the default. An unrecognised value fails configure rather than
      // falling back.
      if (fvMap.containsKey(param)) {
        String protocolTypeVal = fvMap.get(param).getStringValue();
        protocolType = LiveDesignUtils.ProtocolType.get(protocolTypeVal);
        if (protocolType == null) {
          throw new InvalidSettingsException(
              String.format("Flow variable '%s' has unsupported value '%s'", param, protocolTypeVal));
        }
      } else {
        protocolType = LiveDesignUtils.ProtocolType.COMPOUND_STRUCTURE_VIA_SDF_READER;
      }
      return protocolType;
    }

    protected File liveDesignDirectory() {
      return new File(m_tempDir, m_jobname);
    }

    protected void updateLiveDesignDirectory(File src, File dest) throws IOException {
      File sourceLD = new File(src, KNIME_LIVEDESIGN_DIR);
      // A missing source is only logged, so the workflow keeps its existing .LiveDesign directory.
      if (!sourceLD.exists()) {
        logger.infoWithFormat("Could not update %s in current workflow as its is missing in '%s'",
            KNIME_LIVEDESIGN_DIR, src);
        return;
      }
      File destLD = new File(dest, KNIME_LIVEDESIGN_DIR);
      // The old destination is deleted first so files absent from the new copy don't linger.
      if (destLD.exists()) {
        SchrodFileUtils.deleteDirectory(destLD, false);
      }
      SchrodFileUtils.copyDirectory(sourceLD, destLD);
    }

    /**
     * Construct command to execute backend script.
     *
     * @param command command to fill with the backend script and its arguments
     * @throws InvalidSettingsException
     */
    protected void setupCommand(SCommand command, File workflowFile, File predictionsFile,
        String modelName) throws InvalidSettingsException {
      command.setKNIMEScript(BACKEND_SCRIPT);
      command.add("-jobname");
      command.add(m_jobname);
      command.addAll(LiveDesignUtils.getHostAndLoginOptions(m_connectionInformation));
      String project = getActualProject(m_LDProject);
      command.add("-project_name");
      command.add(project);
      command.add("-workflow_file");
      command.add(workflowFile.getAbsolutePath());
      command.add("-predictions_file");
      command.add(predictionsFile.getAbsolutePath());
      command.add("-model_name");
      command.add(modelName);
      command.add("-cmd_type");
      // m_commandType must be one of the four COMMAND_TYPES labels. The backend receives the
      // mapped value, e.g. "Click To Run" becomes "CLICK_TO_RUN".
      command.add(COMMAND_TYPES.get(m_commandType));
      String schrodSuite = getActualDraralin(m_schrodSuite);
      // -suite is added only when the resolved suite is non-blank.
      if (!schrodSuite.isBlank()) {
        command.add("-suite");
        command.add(schrodSuite);
      }
      // -preserve_model_data is sent only together with -overwrite. With overwrite off, the
      // preserve setting has no effect.
      if (m_overwriteModel) {
        command.add("-overwrite");
        if (m_preserveModelData) {
          command.add("-preserve_model_data");
        }
      }
      command.add("-ld_folder");
      command.add(liveDesignDirectory().getAbsolutePath());
    }

    /**
     * Derived class should implement this to add any additional arguments to the base command.
     *
     * @param baseCommand
     * @throws Exception
     */
    protected void prepareFinalCommand(SCommand baseCommand) throws Exception {
      // Subclasses must override this. execute calls it only after the workflow has been saved,
      // copied and packaged, so a missing override fails late.
      throw new NotImplementedException("Derived class must implement this method");
    }

    /**
     * Writes predictions file with data from input.
     *
     * @param dts input table spec
     * @return predictions file
     * @throws IOException
     */
    protected File writePredictionsFile(DataTableSpec dts) throws IOException {
      // The file is named <jobname>.json in the temp dir and registered for cleanup with the other
      // temp files.
      File predFile = new File(m_tempDir, m_jobname + ".json");
      m_tempFileObj.addFile(predFile);
      PredictionWriter predictions = new PredictionWriter(dts);
      predictions.setCorpIdColumn(m_corpIDColumn);
      predictions.setEntryType(m_entryType);
      predictions.write(predFile);
      return predFile;
    }

    // Returns the actual "Draralin" string, given a string value specifying the
    // "Draralin" in dialog.
    public static String getActualDraralin(String draralin) {
      // Resolution order is dialog value, then the "ld.draralin" preference, then the running
      // release name. A blank value or either placeholder text moves on to the next step.
      String actualDraralin = draralin.trim();
      if (actualDraralin.isEmpty() || FROM_PREFERENCE_TEXT.equals(actualDraralin)) {
        actualDraralin = DraralinUIPlugin.getPreference("ld.draralin").trim();
      }

      if (actualDraralin.isEmpty() || SAME_AS_CURRENT_TEXT.equals(actualDraralin)) {
        actualDraralin = PythonUtils.releaseName;
      }

      return actualDraralin;
    }

    /**
     * Returns the actual "Project" string, given a string value specifying the "Project" in dialog.
     * If the dialog value is not "From the Preferences", the trimmed value is returned. Otherwise
     * it is checked whether the project specified in Preferences is available in LiveDesign. If it
     * is, this project is used. Otherwise, a logger warning is displayed and a fall back to project
     * KNIME is done. If the project KNIME doesn't exist in LiveDesign, then a second fallback to the
     * Global project is done and a logger warning is displayed.
     *
     * @param project string specifying "Project" in dialog.
     *
     * @throws InvalidSettingsException
     */
    public String getActualProject(String project) throws InvalidSettingsException {
      String actualProject = project.trim();
      // Any explicit dialog value is returned without checking that the project exists. Only the
      // preference path queries LiveDesign.
      if (!FROM_PREFERENCE_TEXT.equals(actualProject)) {
        return actualProject;
      }

      logger.info("Taking the Project from Preferences.");
      // This is a remote lookup made during execute, through setupCommand. A null result fails the
      // node.
      LDItems ldProjects = PythonUtils.getLDProjects(m_connectionInformation);
      if (ldProjects == null) {
        throw new InvalidSettingsException("Error in getting LiveDesign Projects");
      }

      List<String> projectNames = ldProjects.names();
      actualProject = DraralinUIPlugin.getPreference("ld.project").trim();
      String msg1 = "The project specified in Preferences is either empty or doesn't exist";
      if (!actualProject.isEmpty() && projectNames.contains(actualProject)) {
        return actualProject;
      }

      // DEFAULT_FOLDER ("KNIME") doubles as the first fallback project name. "Global" is returned
      // without checking that it exists.
      if (projectNames.contains(DEFAULT_FOLDER)) {
        logger.warnWithFormat("%s. So falling back to KNIME project", msg1);
        return DEFAULT_FOLDER;
      }
      logger.warnWithFormat(
          "%s. The first fallback project KNIME also doesn't exist. So falling back to Global project.",
          msg1);
      // default falls back to Global
      return "Global";
    }

    /**
     * Returns the absolute folder path, given the folder string value as in the dialog. If a base
     * folder is set in Preferences and the specified folder is neither absolute nor under the
     * LiveDesign root folder or the KNIME folder, then the base folder is prepended to the
     * specified folder. This is the folder path, where the model must be uploaded in LiveDesign.
     *
     * @param folder string specifying "Folder" in dialog.
     */
    public static String getActualFolder(String folder) {
      String prefBaseFolder = DraralinUIPlugin.getPreference("ld.basefolder").trim();
      String actualFolder = folder.trim();
      // The base folder is prepended only when the preference is set and the folder is not
      // absolute and not "Computational Models" or "KNIME" (or under either). With base
      // "Models/Team/": "QSAR" gives "Models/Team/QSAR", and "" or "From the Preferences" give
      // "Models/Team". "KNIMEX" is still prefixed, since only an exact match or a "KNIME/" prefix
      // is excluded. With an empty base, "From the Preferences" is returned unchanged.
      boolean folderContainsBaseFolder = !prefBaseFolder.isEmpty()
          && !(actualFolder.equals(LD_ROOT_FOLDER)
              || actualFolder.startsWith(LD_ROOT_FOLDER + "/"))
          && !(actualFolder.equals(DEFAULT_FOLDER)
              || actualFolder.startsWith(DEFAULT_FOLDER + "/"))
          && !actualFolder.startsWith("/");

      if (folderContainsBaseFolder) {
        // prepend base folder
        prefBaseFolder = prefBaseFolder.replaceAll("/+$", "");
        if (actualFolder.isEmpty() || FROM_PREFERENCE_TEXT.equals(actualFolder)) {
          return prefBaseFolder;
        } else {
          return String.format("%s/%s", prefBaseFolder, actualFolder);
        }
      } else {
        return actualFolder;
      }

    }

    /**
     * Picks the first column whose type is exactly StringCell.TYPE. Returns "" when there is none,
     * which configure then rejects as an unselected Corporate ID column.
     */
    protected static String getDefaultCorporateIdColumn(DataTableSpec tableSpecs) {
      for (int idx = 0; idx < tableSpecs.getNumColumns(); idx++) {
        DataColumnSpec dcs = tableSpecs.getColumnSpec(idx);
        DataType dType = dcs.getType();
        if (dType.equals(StringCell.TYPE)) {
          return dcs.getName();
        }
      }
      return "";
    }

    @Override
    protected DataTableSpec[] configure(final PortObjectSpec[] inSpecs)
        throws InvalidSettingsException {
      DataTableSpec inSpec = (DataTableSpec) inSpecs[0];
      NodeUtils.checkInputValidity(inSpec, m_allowedInputTypes);
      List<Integer> maeCols = NodeUtils.getMatchingColumns(inSpec, MaestroCell.TYPE);
      // At most one Maestro column is allowed. Surface and Hypothesis columns are mutually
      // exclusive, and either one requires a Maestro column.
      if (maeCols.size() > 1) {
        throw new InvalidSettingsException("More than one Maestro column is not allowed.");
      }

      // The connection is built only for interactive runs. The headless branch of execute never
      // uses it.
      if (!GraphicsEnvironment.isHeadless()) {
        // A connected port takes precedence. Otherwise host and credentials come from the dialog
        // host and the credentials provider.
        if (inSpecs[1] != null) {
          m_connectionInformation = LiveDesignUtils.getValidatedConnectionInformation(inSpecs[1]);
        } else {
          Map.Entry<String, String> credentials =
              LiveDesignUtils.getCredentials(getCredentialsProvider());
          String actualHost = "";
          try {
            actualHost = LiveDesignUtils.getActualHost(m_LDhost);
          } catch (InvalidSettingsException iex) {
            throw new InvalidSettingsException(iex.getMessage()
                + " Please specify a valid LiveDesign host, which has the required protocol"
                + " to upload this KNIME workflow as model");
          } // end try
          m_connectionInformation = new ConnectionInformation();
          m_connectionInformation.setHost(actualHost);
          m_connectionInformation.setLoginMode("credentials");
          m_connectionInformation.setUser(credentials.getKey());
          m_connectionInformation.setPassword(credentials.getValue());
        }
      }
      List<Integer> surfaceCols = NodeUtils.getMatchingColumns(inSpec, SurfaceCell.TYPE);
      List<Integer> hypoCols = NodeUtils.getMatchingColumns(inSpec, HypothesisCell.TYPE);

      if (!surfaceCols.isEmpty() && !hypoCols.isEmpty()) {
        throw new InvalidSettingsException("Both Surface or Hypothesis columns are not allowed.");
      }

      if (maeCols.isEmpty() && (!surfaceCols.isEmpty() || !hypoCols.isEmpty())) {
        throw new InvalidSettingsException(
            "Surface or Hypothesis columns are allowed only if a Maestro column is present.");
      }

      if (m_corpIDColumn.isEmpty()) {
        throw new InvalidSettingsException("No Corporate ID column selected."
            + " Please select a String column as Corporate ID column.");
      }

      if (!inSpec.containsName(m_corpIDColumn)) {
        throw new InvalidSettingsException(String.format(
            "Selected Corporate ID column '%s' does not exist in" + " input columns.",
            m_corpIDColumn));
      }

      // The flow variable protocol type is resolved only when the dialog asks for the same
      // protocol as current. Otherwise m_protocolTypeFromFV is left untouched.
      if (protocolSameAsCurrent()) {
        m_protocolTypeFromFV = guessProtocolType();
      }

      // Switch entry type to Ligands if there are no 3D columns
      boolean has3DColumn = false;
      for (DataColumnSpec colSpec : inSpec) {
        if (colSpec.getType().equals(MaestroCell.TYPE)) {
          has3DColumn = true;
          break;
        }
      }
      // Without a Maestro column the entry type is forced to "Ligands", overriding any saved
      // setting.
      if (!has3DColumn) {
        m_entryType = new EntryType("Ligands");
      }

      // The node has no output ports, so no output spec is returned.
      return null;
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
      settings.addString(CFG_LD_HOST, m_LDhost);
      settings.addString(CFG_LD_PROJECT, m_LDProject);
      settings.addString(CFG_LD_FOLDER, m_modelFolder);
      settings.addString(CFG_SCHROD_SUITE, m_schrodSuite);
      settings.addString(CFG_CORPORATE_ID_COLUMN, m_corpIDColumn);
      settings.addBoolean(CFG_OVERWRITE_MODEL, m_overwriteModel);
      settings.addBoolean(CFG_PRESERVE_MODEL_DATA, m_preserveModelData);
      settings.addString(CFG_ENTRY_TYPE, m_entryType.name());
      settings.addString(CFG_COMMAND_TYPE, m_commandType);
      settings.addString(CFG_PYMOL_SCRIPT, m_pymolScript);
      // The plugin version is written for printPluginVersion when loading and is not restored into
      // any field.
      settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
        throws InvalidSettingsException {
      printPluginVersion(settings);
      // The host is the only required key. For every other key a missing entry keeps the field's
      // current value.
      m_LDhost = settings.getString(CFG_LD_HOST);
      try {
        m_LDProject = settings.getString(CFG_LD_PROJECT);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal, keep the default
      }

      try {
        m_modelFolder = settings.getString(CFG_LD_FOLDER);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal, keep the default
      }

      try {
        m_schrodSuite = settings.getString(CFG_SCHROD_SUITE);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal, keep the default
      }

      try {
        m_corpIDColumn = settings.getString(CFG_CORPORATE_ID_COLUMN);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal, keep the default
      }

      try {
        m_overwriteModel = settings.getBoolean(CFG_OVERWRITE_MODEL);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal
      }

      try {
        m_preserveModelData = settings.getBoolean(CFG_PRESERVE_MODEL_DATA);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal
      }

      try {
        // The entry type is rebuilt from its saved name, matching saveSettingsTo's use of
        // m_entryType.name().
        m_entryType = new EntryType(settings.getString(CFG_ENTRY_TYPE));
      } catch (InvalidSettingsException ignored) {
        // Not a big deal
      }

      try {
        m_commandType = settings.getString(CFG_COMMAND_TYPE);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal
      }

      try {
        m_pymolScript = settings.getString(CFG_PYMOL_SCRIPT);
      } catch (InvalidSettingsException ignored) {
        // Not a big deal
      }
    }
}
