/*
 * Builds and runs a batch test of the current workflow. Outside headless mode, execute saves the
 * workflow, copies its directory into a job temp directory and packs it as a .knwf file. It then
 * asks KNIME_batch.py for the batch command, runs that command on a thread stored in m_execThread
 * while a view follows the run's knime.log, and emits a one-row table holding the command, job
 * directory, timing, usage text and KNIME help. In internal-testing (STU) mode it also assembles
 * an "stu" directory with input files, reference outputs, a workspace and a README containing a
 * workup expression, then zips that directory. Settings use the same keys as the dialog, and
 * configure validates the workflow name only in STU mode.
 */
package com.draralin.knime.node.batchtest;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SWorkflowUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodCommandUtils;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.util.FileUtil;
import org.knime.core.util.Pair;

/***
 * This is the model implementation of BatchTest. This node saves the workflow, runs KNIME_batch
 * and provides the output log in a view
 * 
 */
public class BatchTestNodeModel extends SchroNodeModel {

  /**
   * CommandOption holds different command line options that could be used while calling
   * KNIME_batch.py
   */
  public enum CommandOption {
    /**
     * getCommandOutput passes the chosen flag to the backend script and returns its trimmed
     * output. KNIME_BATCH yields the batch command, STU the command recorded in the README, and
     * PRINT_USAGE the usage text.
     */
    KNIME_BATCH("-print_cmd"), STU("-stu"), PRINT_USAGE("-print_usage");

    /**
     * Command line option passed to KNIME_batch.py
     */
    public final String name;

    CommandOption(String optionName) {
      this.name = optionName;
    }
  }

  // the node name
  static String nodeName = "BatchTest";

  // initialize the number of in-, outports
  static final int m_numInports = 0;
  /**
   * The single outport carries the information table built by prepareOutputTable.
   */
  static final int m_numOutports = 1;

  // port object index constants
  static final int outPort = 0;

  // the settings key which is used to retrieve and
  // store the settings (from/in a Config or NodeSettingsRO/WO object)
  static final String CFG_WORKFLOW_NAME = "workflow_name";
  /**
   * Empty means execute falls back to the current workflow's name.
   */
  private String m_workflowName = "";

  static final String CFG_ADDITIONAL_ARGS = "additional_args";
  /**
   * The constructor replaces this with the default extra arguments, and loaded settings replace it
   * again.
   */
  private String m_additionalArgs = "";

  static final String CFG_STU_MODE = "is_stu_mode";
  private boolean m_stuMode = false;

  /**
   * Filled by copyInOutFilesToSTUDir from the "-o" arguments and read by createWorkup, so the copy
   * step must run first.
   */
  private List<File> m_outFiles = new ArrayList<>();

  /**
   * Reset to "--" at each execute and shown in the Job Info cell.
   */
  private String m_batchExecTime = "--";

  /**
   * Written by the exec thread: 0 before launch, -1 if launching throws IOException, otherwise the
   * process exit code.
   */
  private int m_batchExecStatus = 0;

  static final String BACKEND_SCRIPT = "KNIME_batch.py";

  /**
   * Matched with startsWith, so any argument token beginning with "-i" or "-o" is treated as a
   * file option whose value is the next token.
   */
  static final String IN_FILE_OPTION_PREFIX = "-i";
  static final String OUT_FILE_OPTION_PREFIX = "-o";

  /**
   * Output files are copied into the STU directory as "ref-<name>" and compared against that name
   * in the workup.
   */
  static final String REFERENCE_FILE_PREFIX = "ref-";

  // The option via which KNIME_batch writes workflow after executing nodes
  static final String DEST_FILE_OPTION = "-destFile";

  // KNIME-specific configuration option. Make sure that we always get this
  // option. in the KNIME_batch command
  static final String CONFIGURATION_OPTION = " -configuration localconfig/configuration";

  // WORKUP file parameters
  static final String FILE_EXISTS_WORKUP = "file_exists('%s')";
  /**
   * Each template takes the produced file name and then its reference name. The templates are
   * joined with AND after the file_exists check.
   */
  static final String COMPARE_FILE_WORKUP = "compare_files('%s', '%s')";
  static final String COMPARE_MAEFILE_WORKUP = "compare_mae_files('%s', '%s')";
  static final String COMPARE_CSVFILE_WORKUP = "compare_csv('%s', '%s')";
  static final String AND = " and ";

  // File names
  public static final String README_FILE = "README";

  // Fields in README file
  public static final String PRODUCT = "product";
  /**
   * Keys written to the README, one "key = value" line each.
   */
  public static final String PRIORITY = "priority";
  public static final String DESCRIPTION = "description";
  public static final String COMMAND = "command";
  public static final String WORKUP = "workup";
  public static final String AUTHOR = "created_by";
  public static final String USEJC = "useJC";
  public static final String QUESTION = "question";

  /**
   * A LinkedHashMap keeps the README lines in the order the constructor inserts the keys. Later
   * puts on an existing key keep its position.
   */
  Map<String, String> m_readmeMap = new LinkedHashMap<String, String>();

  // default question
  public static final String DEFAULT_QUESTION = "Do the expected output "
      + "files get created and do their properties match those "
      + "of the reference files?";

  // workflow name regex
  public static final String WORKFLOW_NAME_REGEX = "^[a-zA-Z0-9 _-]+$";

  // STU ZIP file name
  public static final String STU_ZIP_FILE = "stu.zip";

  // STU Knime temp directory
  public static final String STU_KNIME_TEMP_DIR = "knimeTempDir";

  // STU Draralin temp directory
  public static final String STU_SCHROD_TEMP_DIR = "draralinTempDir";

  // STU workspace directory
  public static final String STU_WORKSPACE = "data/batchtest_workspace";

  // Output column names
  public static final String KNIME_BATCH_USAGE = "KNIME_batch usage";
  public static final String KNIME_BATCH_COMMAND = "KNIME_batch command";
  public static final String KNIME_HELP = "KNIME Help";
  public static final String JOB_INFO = "Job Info";
  public static final String JOB_DIRECTORY = "Job Directory";

  // Index of the output columns in the output row
  public static final int KNIME_BATCH_COMMAND_INDEX = 0;
  /**
   * These indices must match the order of the additions in the static block below, which fixes
   * both the column order and the size of the row array.
   */
  public static final int JOB_DIRECTORY_INDEX = 1;
  public static final int JOB_INFO_INDEX = 2;
  public static final int KNIME_BATCH_USAGE_INDEX = 3;
  public static final int KNIME_HELP_INDEX = 4;

  /**
   * Column names and types of the single output table, shared by configure, execute and the
   * headless path.
   */
  public static List<Pair<String, DataType>> OUTPUT_TABLE_SPECS = new ArrayList<>();

  static {

    OUTPUT_TABLE_SPECS.add(Pair.create(KNIME_BATCH_COMMAND, StringCell.TYPE));
    OUTPUT_TABLE_SPECS.add(Pair.create(JOB_DIRECTORY, StringCell.TYPE));
    OUTPUT_TABLE_SPECS.add(Pair.create(JOB_INFO, StringCell.TYPE));
    OUTPUT_TABLE_SPECS.add(Pair.create(KNIME_BATCH_USAGE, StringCell.TYPE));
    OUTPUT_TABLE_SPECS.add(Pair.create(KNIME_HELP, StringCell.TYPE));
  }

  /**
   * Constructor for the node model.
   */
  protected BatchTestNodeModel(int numViews) {
    super(m_numInports, m_numOutports, numViews);
    logger = NodeLogger.getLogger(BatchTestNodeModel.class);
    m_nodeName = nodeName;
    // Default extra arguments, which loadValidatedSettingsFrom replaces when the setting is
    // present.
    this.m_additionalArgs = " -reset -suppressErrors ";

    m_readmeMap.put(PRODUCT, "KNIME");
    m_readmeMap.put(PRIORITY, "1");
    m_readmeMap.put(DESCRIPTION, "");
    m_readmeMap.put(COMMAND, "");
    m_readmeMap.put(WORKUP, "");
    // The author entry is taken from the JVM's user.name system property.
    m_readmeMap.put(AUTHOR, System.getProperty("user.name"));
    m_readmeMap.put(USEJC, "False");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {

    // In headless mode nothing is saved or run; an empty table with the normal spec is returned
    // along with a warning.
    if (GraphicsEnvironment.isHeadless()) {
      logger.info("Node is not allowed to run in headless mode.");

      // create an empty output table
      BufferedDataContainer bdc =
          m_exec.createDataContainer(NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS));
      bdc.close();
      BufferedDataTable[] emptyOutput = new BufferedDataTable[]{bdc.getTable()};

      setWarningMessage("Node execution skipped, as the node is executed in batch mode.");
      return emptyOutput;
    }

    logger.debug("Saving workflow before running batch test...");
    // Saving first makes the directory copied below reflect the workflow's current state.
    SWorkflowUtils.saveWorkflow(BatchTestNodeModel.class, this, getExecutionContext());

    getExecutionContext().getProgressMonitor().reset();

    this.m_batchExecTime = "--";

    m_tempFileObj.setCleanAllWithJobname(false);
    // The job's working directory is m_tempDir/<jobname>. mkdirs lets it exist already.
    File tempDir = new File(this.m_tempDir, this.m_jobname);
    tempDir.mkdirs();
    File workflowDir = SchrodFileUtils.getCurrentWorkflowPath();

    // Example: with an empty setting and a current workflow named "My Flow", DESCRIPTION becomes
    // "My Flow" and the name used for files becomes "My_Flow".
    String workflowName =
        m_workflowName.isEmpty() ? SchrodFileUtils.getCurrentWorkflowName() : m_workflowName;

    if (workflowName.isEmpty()) {
      throw new Exception("Workflow name is empty.");
    }

    this.m_readmeMap.put(DESCRIPTION, workflowName);
    workflowName = workflowName.replace(" ", "_");

    SchrodFileUtils.copyDirectory(workflowDir, tempDir);

    // The copy is expected under tempDir with the workflow directory's own name, and the .knwf
    // file is built from that copy.
    File srcWorkflowDir = new File(tempDir, workflowDir.getName());
    m_tempFileObj.addFile(srcWorkflowDir);

    File knimeWorkflowFile =
        SchrodFileUtils.createKNIMEWorkflowFile(srcWorkflowDir, tempDir, workflowName);
    m_tempFileObj.addFile(knimeWorkflowFile);

    /*
     * workflow is saved before batch run for both STU and non-STU modes
     */

    String knimeBatchCmd = getCommandOutput(knimeWorkflowFile, CommandOption.KNIME_BATCH);

    logger.infoWithFormat("KNIME_batch.py command: %s", knimeBatchCmd);

    // The unmodified knimeBatchCmd is kept separately because the STU steps parse its -i/-o
    // arguments.
    String modifiedBatchCmd = prepareBatchCmdToExecute(knimeBatchCmd, knimeWorkflowFile, tempDir);

    // This only builds the thread in m_execThread and does not start it.
    createExecThread(modifiedBatchCmd, tempDir);

    setStatus(Status.RUNNING);

    long startTime = System.currentTimeMillis();

    executeAndUpdateViews();

    // Measured around executeAndUpdateViews, so the time covers the batch run and its view
    // updates.
    this.m_batchExecTime = getElapsedTime(startTime);

    // A non-zero status, including -1 for a launch failure, fails the node before any STU output
    // or table is produced.
    if (m_batchExecStatus != 0) {
      throw new Exception(
          String.format("Batch execution has failed. Exit code: %s", m_batchExecStatus));
    }

    if (this.m_stuMode) {
      prepareSTUDirectory(tempDir, workflowDir, knimeWorkflowFile, knimeBatchCmd);
    }

    else {
      // In STU mode tempDir itself is not registered here, only its parts registered earlier. As a
      // result stu.zip, which is written directly in tempDir, is not among the registered files.
      m_tempFileObj.addFile(tempDir);
    }

    BufferedDataTable[] outputBT = new BufferedDataTable[1];
    prepareOutputTable(outputBT, knimeWorkflowFile, modifiedBatchCmd, tempDir);

    return outputBT;
  }

  protected void prepareSTUDirectory(File tempDir, File workflowDir, File knimeWorkflowFile,
      String knimeBatchCmd) throws IOException, InterruptedException, CanceledExecutionException {

    File stuDir = new File(tempDir, "stu");
    m_tempFileObj.addFile(stuDir);

    stuDir.mkdirs();

    String stuCommand = getCommandOutput(knimeWorkflowFile, CommandOption.STU);

    // CONFIGURATION_OPTION begins with a space, so it can be appended directly.
    stuCommand += CONFIGURATION_OPTION;
    m_readmeMap.put(COMMAND, stuCommand);

    logger.infoWithFormat("STU command: %s", stuCommand);

    // This must run before createWorkup, because it fills m_outFiles, which the workup reads.
    copyInOutFilesToSTUDir(knimeBatchCmd, stuDir);

    SchrodFileUtils.copyPath(knimeWorkflowFile, stuDir);
    SchrodFileUtils.copyPath(new File(workflowDir, "workflow.svg"), stuDir);

    // create knimeTempDir in stu directory
    File knimeTempDir = new File(stuDir, STU_KNIME_TEMP_DIR);
    // A failed mkdir, for example because the directory already exists, is only logged.
    if (!knimeTempDir.mkdir()) {
      logger.infoWithFormat("Could not create '%s'", knimeTempDir.getAbsolutePath());
    }

    // create draralinTempDir in stu directory
    File schrodTempDir = new File(stuDir, STU_SCHROD_TEMP_DIR);
    if (!schrodTempDir.mkdir()) {
      logger.infoWithFormat("Could not create '%s'", schrodTempDir.getAbsolutePath());
    }

    // copy workspace directory to stu directory
    File stuWorkspace = SchrodFileUtils.getFileFromPlugin(STU_WORKSPACE);
    // A missing plugin workspace only skips the copy. The STU package is still built without a
    // workspace directory.
    if (stuWorkspace == null) {
      logger.errorWithFormat(
          "Error in getting STU workspace '%s' from plugin. "
              + "So not adding the 'workspace' directory to STU.",
          STU_WORKSPACE);
    }

    else {
      SchrodFileUtils.copyDirectory(SchrodFileUtils.getFileFromPlugin(STU_WORKSPACE),
          new File(stuDir, "workspace"));
    }

    // createWorkup fills the WORKUP entry, so it must come before the README is written.
    createWorkup(stuCommand);
    createREADMEFile(stuDir);

    // create stu.zip from the contents of the stu directory
    File stuZip = new File(tempDir, STU_ZIP_FILE);
    logger.infoWithFormat("STU file: %s", stuZip.getAbsolutePath());

    // Zips each top-level entry of stuDir, using the include-all filter.
    FileUtil.zipDir(stuZip, Arrays.asList(stuDir.listFiles()), -1, FileUtil.ZIP_INCLUDEALL_FILTER,
        null);
  }

  private String prepareBatchCmdToExecute(String knimeBatchCmd, File knimeWorkflowFile,
      File tempDir) {

    // This is the same workspace path where the exec thread looks for .metadata/knime/knime.log.
    File workspace = new File(tempDir, "workspace");
    m_tempFileObj.addFile(workspace);

    // write a new workflow file after running nodes
    String destFile =
        knimeWorkflowFile.getAbsolutePath().replaceFirst("\\.knwf$", "-executed.knwf");

    m_tempFileObj.addFile(new File(destFile));

    String commandStr = String.format("%s -data %s %s=%s  %s", knimeBatchCmd,
        workspace.getAbsolutePath(), DEST_FILE_OPTION, destFile, CONFIGURATION_OPTION);

    SCommand command = new SCommand(commandStr);
    // The user's extra arguments are applied to the parsed command through SCommand.updateOptions,
    // and the command is then joined back into one string.
    command.updateOptions(m_additionalArgs);
    return command.join();
  }

  private void createExecThread(String command, File tempDir) {
    this.m_execThread = new Thread() {

      public void run() {
        try {

          // The $DRARALIN placeholder is replaced with the installation path only when the
          // process is launched.
          String finalCmd = command.replace("$DRARALIN", MAEFileUtils.draralin);

          // Cleared at the start of each run so an earlier failure code does not carry over.
          m_batchExecStatus = 0;

          // The process runs with tempDir as its working directory.
          Process proc = MAEFileUtils.exec(finalCmd, null, tempDir);

          File workspace = new File(tempDir, "workspace");

          File knimeLogFile = new File(workspace,
              SchrodFileUtils.pathJoin(new String[]{".metadata", "knime", "knime.log"}));

          // The log view is registered after launch and read from m_views, so views can follow
          // knime.log while the process runs.
          ViewData vData = new ViewData(BatchTestNodeModel.this, knimeLogFile, m_viewDest.NODEVIEW,
              outPort);

          m_views.add(vData);

          // Blocks this thread, not the node, until the batch process exits.
          m_batchExecStatus = proc.waitFor();

        } catch (IOException ioex) {

          // Marks a launch failure so that execute throws after the thread finishes.
          m_batchExecStatus = -1;
          ioex.printStackTrace();

        } catch (InterruptedException ie) {

          ie.printStackTrace();
        }
      }
    };
  }

  private void prepareOutputTable(BufferedDataTable[] outputBT, File knimeWorkflowFile,
      String batchCommand, File tempDir) {
    // The array is sized from the spec list, and each cell is placed at its *_INDEX position.
    DataCell[] rowCells = new DataCell[OUTPUT_TABLE_SPECS.size()];

    rowCells[KNIME_BATCH_COMMAND_INDEX] = new StringCell(batchCommand);
    rowCells[JOB_DIRECTORY_INDEX] = new StringCell(tempDir.getAbsolutePath());

    // Job info holds two lines: the installation path and the elapsed batch time.
    StringBuilder jobInfo = new StringBuilder(String.format("DRARALIN = %s", MAEFileUtils.draralin));
    jobInfo.append(MAEFileUtils.newline);
    jobInfo.append(String.format("Time taken to execute the workflow in batch = %s", this.m_batchExecTime));

    rowCells[JOB_INFO_INDEX] = new StringCell(jobInfo.toString());

    String batchUsage = "";

    // Usage is fetched after the batch run. On failure the cell stays empty and the table is still
    // produced.
    try {
      batchUsage = getCommandOutput(knimeWorkflowFile, CommandOption.PRINT_USAGE);
    } catch (IOException ioex) {
      ioex.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    rowCells[KNIME_BATCH_USAGE_INDEX] = new StringCell(batchUsage);

    String knimeHelp = "";
    // Example: with DRARALIN=/opt/schrod this runs "/opt/schrod/knime -h".
    String command = String.format("%s/knime -h", MAEFileUtils.draralin);

    try {
      // Only the first element of the returned pair is used. On failure a warning is logged and
      // the help cell stays empty.
      knimeHelp = SchrodCommandUtils.getCommandOutput(command, m_tempDir).getFirst();
    } catch (IOException | InterruptedException ex) {
      logger.warnWithFormat("Failed to execute command:'%s'", command);
      ex.printStackTrace();
    }
    rowCells[KNIME_HELP_INDEX] = new StringCell(knimeHelp);

    BufferedDataContainer bdc =
        m_exec.createDataContainer(NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS));

    // The table always has exactly one row.
    bdc.addRowToTable(new DefaultRow(NodeUtils.getNextRowKey(bdc), rowCells));
    bdc.close();

    outputBT[0] = bdc.getTable();
  }

  private String getCommandOutput(File knimeWorkflowFile, CommandOption option)
      throws IOException, InterruptedException {

    // The workflow path is double-quoted so a path containing spaces stays one argument. The
    // command is run in m_tempDir, and its trimmed primary output is returned.
    SCommand command = new SCommand(Arrays.asList(MAEFileUtils.DRARALIN_RUN, BACKEND_SCRIPT,
        MAEFileUtils.doubleQuoteString(knimeWorkflowFile.getAbsolutePath()), option.name));

    return command.getOutput(m_tempDir).getFirst().trim();
  }

  private void copyInOutFilesToSTUDir(String command, File stuDir) throws IOException {

    // Cleared so output files from a previous execution do not enter this run's workup.
    this.m_outFiles.clear();

    List<String> cmdArray = SCommand.split(command);
    final ListIterator<String> argsIter = cmdArray.listIterator();
    while (argsIter.hasNext()) {
      String arg = argsIter.next().trim();
      // An option is handled only when a following token exists, and that token is consumed as its
      // value.
      if ((arg.startsWith(IN_FILE_OPTION_PREFIX) || arg.startsWith(OUT_FILE_OPTION_PREFIX))
          && argsIter.hasNext()) {
        String value = argsIter.next();
        File stuFile = new File(value);

        // A value that is not an existing path is treated as URL text and resolved to a local
        // file.
        if (!stuFile.exists()) {
          stuFile = FileUtil.getFileFromURL(MAEFileUtils.textToURL(value));
        }

        // Example: "-i /d/in.mae" is copied as in.mae, while "-o /d/out.csv" is copied as
        // ref-out.csv and out.csv is recorded in m_outFiles.
        String fileName = arg.startsWith(IN_FILE_OPTION_PREFIX) ? stuFile.getName()
            : REFERENCE_FILE_PREFIX + stuFile.getName();

        SchrodFileUtils.copyPath(stuFile, new File(stuDir, fileName));

        if (arg.startsWith(OUT_FILE_OPTION_PREFIX)) {
          this.m_outFiles.add(stuFile);
        }
      }
    }
  }

  private void createWorkup(String stuCommand) {
    // Reads the "-destFile=" value from the STU command, and only its file name goes into the
    // existence check.
    String destPath = NodeUtils.getCommandOption(stuCommand, DEST_FILE_OPTION, "=");
    String destWorkflow = (new File(destPath)).getName();

    StringBuilder workupBuilder = new StringBuilder();

    // add destWorkflow file check to worup command
    workupBuilder.append(String.format(FILE_EXISTS_WORKUP, destWorkflow));

    // add comparison of output files to worup command
    for (File outFile : this.m_outFiles) {

      String fileName = outFile.getName();

      String workupFormatter = "";

      // Only .mae, .csv and .txt outputs get a comparison; other outputs add nothing. Example:
      // out.mae and img.png give "file_exists('X-executed.knwf') and compare_mae_files('out.mae',
      // 'ref-out.mae')".
      if (fileName.endsWith(".mae")) {
        workupFormatter = COMPARE_MAEFILE_WORKUP;
      }

      else if (fileName.endsWith(".csv")) {
        workupFormatter = COMPARE_CSVFILE_WORKUP;
      }

      else if (fileName.endsWith(".txt")) {
        workupFormatter = COMPARE_FILE_WORKUP;
      }

      if (!workupFormatter.isEmpty()) {
        workupBuilder.append(AND);
        workupBuilder
            .append(String.format(workupFormatter, fileName, REFERENCE_FILE_PREFIX + fileName));
      }
    }

    m_readmeMap.put(WORKUP, workupBuilder.toString());
  }

  private void createREADMEFile(File stuDir) throws IOException {

    // Writes one "key = value" line per map entry, in insertion order.
    FileWriter readme = new FileWriter(new File(stuDir, README_FILE));

    this.m_readmeMap.entrySet().stream().forEachOrdered(entry -> {
      try {
        readme.write(String.format("%s = %s\n", entry.getKey(), entry.getValue()));
      } catch (IOException e) {
        // A failed write is printed and skipped, and the remaining lines are still attempted.
        e.printStackTrace();
      }
    });

    readme.close();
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
    // A non-empty stored name is checked. An empty one falls back to the current workflow's name
    // at execute time.
    if (this.m_stuMode) {
      // Checked only in STU mode and only for a non-empty name. For example, "Run#1" is rejected,
      // while "Run 1_a-b" passes.
      if (!this.m_workflowName.isEmpty() && !this.m_workflowName.matches(WORKFLOW_NAME_REGEX)) {
        throw new InvalidSettingsException(
            "Invalid characters in workflow name in 'Internal testing' mode. "
                + "Allowed charactes are: Alphanumeric, space, underscore(_) and hyphen(-)");
      }
    }
    // The spec is the same one execute produces, whether or not the run is headless.
    return new DataTableSpec[]{
        NodeUtils.createTableSpecs(OUTPUT_TABLE_SPECS)};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    settings.addString(CFG_WORKFLOW_NAME, this.m_workflowName);
    settings.addString(CFG_ADDITIONAL_ARGS, this.m_additionalArgs);
    settings.addBoolean(CFG_STU_MODE, this.m_stuMode);
    // The plugin version is saved alongside the settings; loading passes it to printPluginVersion.
    settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
      throws InvalidSettingsException {
    printPluginVersion(settings);

    try {
      // A missing key is ignored and the current value is kept. For example, settings without
      // is_stu_mode leave m_stuMode false.
      this.m_workflowName = settings.getString(CFG_WORKFLOW_NAME);
    } catch (InvalidSettingsException e) {
    }

    try {
      this.m_additionalArgs = settings.getString(CFG_ADDITIONAL_ARGS);
    } catch (InvalidSettingsException e) {
    }

    try {
      this.m_stuMode = settings.getBoolean(CFG_STU_MODE);
    } catch (InvalidSettingsException e) {
    }
  }
}
