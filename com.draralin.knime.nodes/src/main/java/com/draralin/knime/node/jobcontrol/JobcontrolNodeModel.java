/*
 * Runs a job-control command-line backend as an external process inside KNIME and turns its text
 * output into a table. execute builds one command template from the saved action, view label,
 * flags and extra arguments. It fills the template's QUERY placeholder either once with the
 * configured query or once per row of the optional input column, and each run writes to its own
 * file in m_tempDir. appendRowsToTable reads that file and drops empty output, known no-job
 * messages and a leading Selection line, then hands the rest to a parser chosen by m_action.
 * createDataTableSpec, used by both configure and execute, derives the output columns from that
 * same action, so every parser must emit cells that fit its spec. Settings live in fields that
 * saveSettingsTo writes and loadValidatedSettingsFrom reads back.
 */
package com.draralin.knime.node.jobcontrol;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of Jobcontrol.
 * 
 */
public class JobcontrolNodeModel extends SchroNodeModel {

    /**
     * validateSpecs in configure checks the job-id input column against these types, so only
     * String columns are accepted.
     */
    static String[] m_allowedInputTypes = new String[] { "String" };
    static String[] m_allowedOutputTypes = new String[] {};
    static final int m_numInports = 1;
    static final int m_numOutports = 1;

    /**
     * Passed to createPorts for the inports, and execute copes with inData or inData[0] being
     * null.
     */
    static final int OPTIONAL_PORT = 1;

    /**
     * Holds the column name from settings; configure resolves it to m_columnIndex and falls back
     * to index 0 when the name is not found.
     */
    String m_columnName = "";
    int m_columnIndex = 0;

    /**
     * Set by appendRowsToTable before it dispatches, so the view parser can show the raw output
     * file in the node view when the backend reports an error.
     */
    private File m_currentOutFile = null;

    /**
     * Path of the backend executable, built with the separator from MAEFileUtils; it is always the
     * first token of the command.
     */
    private String m_backend =
            MAEFileUtils.draralin + MAEFileUtils.separator + "jobcontrol";

    static final String LIST = "list";
    static final String SHOW = "show";
    static final String SHOWSYS = "showsys";
    static final String DUMP = "dump";
    static final String KILL = "kill";
    static final String FILES = "files";
    static final String VIEW = "view";
    static final String CFG_ACTION = "action";
    /**
     * Drives three things: the action flag in the command, which parser reads the output, and the
     * output spec. A loaded value outside ACTIONS still runs, using the generic parser and the
     * JobId/JobInfo spec.
     */
    private String m_action = LIST;
    public static String[] ACTIONS =
            { LIST, SHOW, SHOWSYS, DUMP, KILL, FILES, VIEW };

    static final String CFG_VIEW_LABEL = "view_label";
    /**
     * Used only when the action is view. The value "log" switches to a files run followed by
     * reading the log file it names.
     */
    private String m_viewLabel = "log";

    static final String CHILDREN = "children";
    static final String NOCHILDREN = "nochildren";
    static final String MISSING = "missing";
    static final String FORCE = "force";
    static final String CFG_FLAGS = "flags";
    /**
     * Each entry is written with a leading dash; for example [children, force] becomes "-children
     * -force".
     */
    private List<String> m_flags = new ArrayList<String>();

    static final String CFG_QUERY = "query";
    /**
     * Used only when there is no input table; with an input table each row's job id replaces it.
     */
    private String m_query = "all";

    static final String CFG_OTHER_ARGS = "other_args";
    /**
     * Added verbatim as the last part of the command.
     */
    private String m_otherArgs = "";

    /**
     * Only the first occurrence in the command template is replaced, in execCommand.
     */
    static final String QUERY_PLACEHOLDER = "QUERY";

    static final String FORMAT_ERROR_MESSAGE = "Output format error:\n";

    /**
     * Searched with find, so either phrase anywhere in the output makes appendRowsToTable log the
     * text and add no rows.
     */
    static final Pattern ERROR_MESSAGES =
            Pattern.compile("no jobs were found|no active jobs were found");

    /**
     * Multiline, so it matches a line such as "  log => /tmp/a.log" anywhere in the files output
     * and captures "/tmp/a.log".
     */
    static final Pattern LOG_FILE_PATTERN =
            Pattern.compile("(?m)^\\s*log\\s*=>\\s*(.+)$");

    /**
     * Insertion order fixes both the output column order and the regex group order in the list
     * parser; BatchId and Err are parsed as integers.
     */
    static final Map<String, DataType> LIST_ACTION_COLUMNS = new LinkedHashMap<>();
    static {
        LIST_ACTION_COLUMNS.put("JobId", StringCell.TYPE);
        LIST_ACTION_COLUMNS.put("BatchId", IntCell.TYPE);
        LIST_ACTION_COLUMNS.put("Name", StringCell.TYPE);
        LIST_ACTION_COLUMNS.put("Status", StringCell.TYPE);
        LIST_ACTION_COLUMNS.put("Err", IntCell.TYPE);
        LIST_ACTION_COLUMNS.put("Time", StringCell.TYPE);
        LIST_ACTION_COLUMNS.put("Runtime", StringCell.TYPE);
        LIST_ACTION_COLUMNS.put("Host", StringCell.TYPE);
    }

    /**
     * One-based regex group numbers in the list parser, matching the 1st, 2nd and 5th entries of
     * LIST_ACTION_COLUMNS.
     */
    static final int JOBID_COLUMN = 1;
    static final int BATCHID_COLUMN = 2;
    static final int ERR_COLUMN = 5;

    /**
     * Constructor for the node model.
     */
    protected JobcontrolNodeModel(int numViews) {
        super(createPorts(m_numInports, new int[] { OPTIONAL_PORT }),
                createPorts(m_numOutports, new int[] {}), numViews);
        m_nodeName = "Jobcontrol";
        // Flow variables from this node use the node name as their prefix.
        m_flowVariablePrefix = m_nodeName;
    }

    /**
     * {@inheritDoc} 1. Check the input data. If inData is null, run the command
     * provided by the user. Enclose the output in a texfile and return this
     * value. 2. If inData[0] is not null, store the results of running the
     * command in a temp folder. Read the contents of the corresponding text
     * files and return as a TextFileCell.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData)
            throws Exception {

        pushBackendFlowVariable(
                BackendConstants.prefixDollarDraralin("jobcontrol"));

        // Uses the same spec that configure reports, so every row added later must carry cells of
        // these types.
        BufferedDataContainer buffDataContainer =
                m_exec.createDataContainer(createDataTableSpec());

        String viewLabel = m_action.equals(VIEW) ? m_viewLabel : "";

        // With flags [children] this yields "-children"; with none it yields an empty string,
        // which leaves an extra space in the command.
        String flagsArg = m_flags.size() == 0 ? "" :
                "-" + String.join(" -", m_flags);

        String action = m_action;
        // If action= view and m_viewLabel = "log",
        // call "files" action and use regex to find the log file
        if (m_action.equals(VIEW) && m_viewLabel.equals("log")) {
            // Only the command changes here. m_action stays VIEW, so execCommand still reads the
            // log and appendRowsToTable still picks the view parser.
            action = FILES;
            viewLabel = "";
        }

        // For example, with action list, flags [children] and no extra args this gives "<backend>
        // -list  -children QUERY ", and QUERY is filled in per run.
        String command = String.format("%s -%s %s %s %s %s", m_backend, action,
                viewLabel, flagsArg, QUERY_PLACEHOLDER, m_otherArgs);

        // Check the input data
        //
        // Case 1. When IP is NULL:
        //
        // "Query" string input happens in this case.
        // Use a "QUERY" string as a placeholder
        // and then we replace it with the query string
        // m_query and execute the command
        //

        int rowNum = 1;
        File outFile = null;

        if (inData == null || inData[0] == null) {
            // A single run writes to one file named after the job.
            outFile = new File(m_tempDir, m_jobname + ".txt");
            execCommand(command, m_query, outFile);
            appendRowsToTable(buffDataContainer, outFile);
        } else {
            //
            // Case 2. Input wired from upstream node
            //
            // JobId's are fed to populate the "QUERY"
            // placeholder and then we run the command
            //

            RowIterator rowIterator = inData[0].iterator();
            while (rowIterator.hasNext()) {
                // The chosen cell's string form is used as the job id, one command per input row.
                String jobId = rowIterator.next().getCell(m_columnIndex)
                        .toString();
                // Output files are numbered per row from 1, e.g. "job_1.txt" and "job_2.txt", so
                // earlier runs are not overwritten.
                outFile = new File(m_tempDir,
                        String.format("%s_%s%s", m_jobname, rowNum++, ".txt"));
                execCommand(command, jobId, outFile);
                appendRowsToTable(buffDataContainer, outFile);
            }
        }

        // The container must be closed before getTable can return the finished table.
        buffDataContainer.close();
        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        outputBT[0] = buffDataContainer.getTable();
        return outputBT;

    }

    protected void execCommand(String command, final String query, File outFile)
            throws Exception {

        // quoteReplacement makes "$" and "\" in the query literal text instead of group
        // references.
        command = command.replaceFirst(QUERY_PLACEHOLDER,
                Matcher.quoteReplacement(query));

        logger.info("Running command '" + command + "'");
        // The process gets m_tempDir and outFile; appendRowsToTable later reads the output back
        // from outFile.
        Process proc = MAEFileUtils.exec(command, null, m_tempDir, outFile,
                null, true);
        m_commandForFlowVariable = command;
        // The process is recorded in the shared m_allProcs list before the wait.
        m_allProcs.add(proc);
        // Blocks until the backend exits, so outFile is complete before it is read.
        proc.waitFor();
        // Mirrors the rewrite in execute: here outFile holds files output, not the log itself.
        if (m_action.equals(VIEW) && m_viewLabel.equals("log")) {
            // Read the above created file into a String and extract file path
            String filesStr = MAEFileUtils.readFileIntoString(outFile);
            // Stays empty when no "log =>" line is found.
            String logFileStr = "";
            Matcher matcher = LOG_FILE_PATTERN.matcher(filesStr);
            if (matcher.find()) {
                logFileStr = matcher.group(1); // Capture group 1
            }
            // Overwrite "outFile" with log file contents
            MAEFileUtils.writeStringToFile(outFile,
                    logFileStr + System.lineSeparator() +
                            MAEFileUtils.readFileIntoString(logFileStr));
        }
    }

    protected void appendRowsToTable(BufferedDataContainer buffDataContainer,
            File outFile) {

        m_currentOutFile = outFile;
        // Leading and trailing whitespace is dropped here, so the first-line checks below see the
        // first text line.
        String outText = MAEFileUtils.readFileIntoString(outFile).trim();

        if (outText.trim().isEmpty()) {
            return;
        }

        if (ERROR_MESSAGES.matcher(outText).find()) {
            logger.warn(outText);
            return;
        }

        // Splits off just the first line. An opening "Selection:" line is discarded, and if it was
        // the only line nothing is left.
        String[] outTextArr = outText.split("\\R", 2);
        if (outTextArr[0].trim().startsWith("Selection:")) {
            outText = outTextArr.length > 1 ? outTextArr[1] : "";
        }

        // Dispatches on m_action, not on the rewritten action, so a view-log run reaches the view
        // parser.
        if (m_action.equals(LIST)) {
            appendRowsToTableForListAction(buffDataContainer, outText);
        } else if (m_action.equals(KILL)) {
            appendRowsToTableForKillAction(buffDataContainer, outText);
        } else if (m_action.equals(FILES)) {
            appendRowToTableForFilesAction(buffDataContainer, outText);
        } else if (m_action.equals(VIEW)) {
            appendRowToTableForViewAction(buffDataContainer, outText);
        } else {
            appendRowsToTableForOtherActions(buffDataContainer, outText);
        }

    }

    protected void appendRowsToTableForListAction(
            BufferedDataContainer buffDataContainer, String outText) {
        // Needs at least three lines: the first is ignored, the second gives the column widths,
        // and the rest are data rows. Fewer lines are logged as a format error.
        String[] outTextArr = outText.split("\\R", 3);
        if (outTextArr.length != 3) {
            logger.warn(FORMAT_ERROR_MESSAGE + outText);
            return;
        }

        String patternString = "";

        // Splitting on single spaces must give exactly one token per column in
        // LIST_ACTION_COLUMNS, or no rows are added for this output.
        String[] headerPartitionArr = outTextArr[1].split(" ");
        if (LIST_ACTION_COLUMNS.size() != headerPartitionArr.length) {
            logger.error(String.format("Expected number of columns is %d. " +
                    "But has %d", LIST_ACTION_COLUMNS.size(),
                    headerPartitionArr.length));
            return;
        }

        // Each token's length becomes a fixed-width group; tokens of widths 5 and 7 give "^(.{5}?)
        // (.{7}?)$" after the trailing space is trimmed.
        for (String partition : headerPartitionArr) {
            patternString += String.format("(.{%d}?) ", partition.length());
        }

        // Replace the last space with '$'
        patternString = "^" + patternString.trim() + "$";
        Pattern pattern = Pattern.compile(patternString);

        Arrays.stream(outTextArr[2].split("\\R")).forEach(line -> {
            // Blank lines and lines starting with "^ [" are skipped without warning.
            if (line.isEmpty() || line.startsWith("^ [")) {
                return;
            }
            Matcher matcher = pattern.matcher(line);
            DataCell[] cells = new DataCell[LIST_ACTION_COLUMNS.size()];
            // With both anchors a line matches only when its length is exactly the widths plus one
            // separator space per column gap.
            if (matcher.find()) {
                for (int groupIndex = 1; groupIndex <= matcher
                        .groupCount(); groupIndex++) {
                    String colData = matcher.group(groupIndex).trim();
                    if (groupIndex == 1) {
                        // Only the JobId column is rewritten: after trimming, a leading run of '^'
                        // and spaces becomes four spaces, so such ids keep an indent.
                        colData = colData.replaceAll("^[\\^ ]+", "    ");
                    }
                    if (groupIndex == BATCHID_COLUMN
                            || groupIndex == ERR_COLUMN) {
                        // A blank BatchId or Err becomes a missing cell. Non-numeric text makes
                        // parseInt throw, and that exception leaves execute.
                        cells[groupIndex - 1] = colData.isEmpty() ?
                                DataType.getMissingCell() :
                                new IntCell(Integer.parseInt(colData));
                    } else {
                        cells[groupIndex - 1] = new StringCell(colData);
                    }
                }
                // NodeUtils picks a row key from the container, so rows from several output files
                // share one key sequence.
                DataRow row = new DefaultRow(
                        NodeUtils.getNextRowKey(buffDataContainer), cells);
                buffDataContainer.addRowToTable(row);
            } else {
                logger.warn(
                        "Line is not matching the header pattern. Skipping the same.");
                logger.warn(line);
            }
        });
    }

    protected void appendRowsToTableForKillAction(
            BufferedDataContainer buffDataContainer, String outText) {
        // Each non-blank line must hold ">>"; lines without it are logged and skipped.
        Arrays.stream(outText.split("\\R")).map(String::trim).forEach(line -> {
            if (line.isEmpty()) {
                return;
            }
            if (!line.contains(">>")) {
                logger.warn(FORMAT_ERROR_MESSAGE + line);
                return;
            }
            // Splits only at the first ">>", so "abc>> killed" gives "abc" and " killed", keeping
            // the leading space of the message.
            String jobInfo[] = line.split(">>", 2);
            DataCell[] cells = new DataCell[] { new StringCell(jobInfo[0]),
                    new StringCell(jobInfo[1]) };
            DataRow row = new DefaultRow(
                    NodeUtils.getNextRowKey(buffDataContainer), cells);
            buffDataContainer.addRowToTable(row);
        });
    }

    protected void appendRowToTableForFilesAction(
            BufferedDataContainer buffDataContainer, String outText) {
        DataCell[] cells;
        // The first line must name the job and the remainder becomes a text-file cell; output of a
        // single line is logged and dropped.
        String jobInfo[] = outText.split("\\R", 2);
        if (jobInfo.length != 2) {
            logger.warn(outText);
            return;
        }
        // For example "Files for abc:" gives job id "abc". A first line that does not match is
        // logged and no row is added.
        Pattern pattern = Pattern.compile("Files for (.+):");
        Matcher matcher = pattern.matcher(jobInfo[0]);
        String jobId = "";
        if (matcher.find()) {
            jobId = matcher.group(1);
            cells = new DataCell[] { new StringCell(jobId),
                    MAEFileUtils.createTextFileInstance(jobInfo[1]) };
            DataRow row = new DefaultRow(
                    NodeUtils.getNextRowKey(buffDataContainer), cells);
            buffDataContainer.addRowToTable(row);
        } else {
            logger.warn(FORMAT_ERROR_MESSAGE + jobInfo[0]);
        }
    }

    protected void appendRowToTableForViewAction(
            BufferedDataContainer buffDataContainer, String outText) {
        DataCell[] cells;
        // The first line is the file path and the rest its contents; output of a single line is
        // only logged.
        String fileData[] = outText.split("\\R", 2);
        if (fileData.length != 2) {
            logger.warn(outText);
            return;
        }

        // Check for potential errors
        if (outText.trim().startsWith("ERROR ")) {
            logger.warn(
                    "There is an error. Please check the node view for more details.");
            ViewData vData = new ViewData(this,
                    m_currentOutFile,
                    SchroNodeModel.m_viewDest.NODEVIEW, 0);
            m_views.add(vData);
            checkAndUpdateViews();
            return;
        }

        // Strips one trailing colon from the path line, e.g. "/tmp/a.log:" gives "/tmp/a.log".
        String filePath = fileData[0].replaceAll(":$", "");
        cells = new DataCell[] { new StringCell(filePath),
                MAEFileUtils.createTextFileInstance(fileData[1]) };
        DataRow row = new DefaultRow(
                NodeUtils.getNextRowKey(buffDataContainer), cells);
        buffDataContainer.addRowToTable(row);
    }

    protected void appendRowsToTableForOtherActions(
            BufferedDataContainer buffDataContainer, String outText) {
        // The whole text must end with a line made only of dashes. Otherwise it is logged as a
        // format error and no rows are added.
        if (!outText.matches("(?s).*\\R-+$")) {
            logger.warn(FORMAT_ERROR_MESSAGE + outText);
            return;
        }
        // Lines made only of dashes split the text into blocks; each block's first line names the
        // job and the rest becomes its info.
        Arrays.stream(outText.split("(?m)^-+$")).map(String::trim)
                .forEach(line -> {
                    if (line.isEmpty()) {
                        return;
                    }
                    String jobInfo[] = line.split("\\R", 2);
                    if (jobInfo.length != 2) {
                        logger.warn(FORMAT_ERROR_MESSAGE + line);
                        return;
                    }
                    // Dashes are stripped from both ends of the first line, so "--- abc ---" gives
                    // "abc".
                    String jobId =
                            jobInfo[0].replaceAll("^-+", "").replaceAll("-+$",
                                    "").trim();
                    DataCell[] cells = new DataCell[] { new StringCell(jobId),
                            MAEFileUtils.createTextFileInstance(jobInfo[1]) };
                    DataRow row = new DefaultRow(
                            NodeUtils.getNextRowKey(buffDataContainer), cells);
                    buffDataContainer.addRowToTable(row);
                });
    }

    @Override
    protected void reset() {
    }

    /**
     * Depends only on m_action. The list action gives one column per LIST_ACTION_COLUMNS entry in
     * map order; every other action gives two columns.
     */
    private DataTableSpec createDataTableSpec() {
        int numCols = 0;
        DataColumnSpec[] dcs = null;
        if (m_action.equals(LIST)) {
            dcs = new DataColumnSpec[LIST_ACTION_COLUMNS.size()];
            int index = 0;
            for (Map.Entry<String, DataType> column : LIST_ACTION_COLUMNS
                    .entrySet()) {
                dcs[index] = new DataColumnSpecCreator(column.getKey(),
                        column.getValue()).createSpec();
                index += 1;
            }
        } else {
            numCols = 2;
            List<String> colNames = new ArrayList<>();
            List<DataType> colTypes = new ArrayList<>();
            if (m_action.equals(VIEW)) {
                colNames.add("File Path");
                colNames.add("File Contents");
            } else {
                colNames.add("JobId");
                colNames.add("JobInfo");
            }
            colTypes.add(StringCell.TYPE);
            // Kill messages are plain strings; other two-column actions store their text as a
            // text-file cell.
            colTypes.add(
                    m_action.equals(KILL) ? StringCell.TYPE : TextFileCell.TYPE);
            dcs = new DataColumnSpec[numCols];

            for (int i = 0; i < numCols; i++) {
                dcs[i] = new DataColumnSpecCreator(colNames.get(i),
                        colTypes.get(i)).createSpec();
            }
        }
        return new DataTableSpec(dcs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // Column resolution runs only when an input table is connected; otherwise only the output
        // spec is built.
        if (inSpecs != null && inSpecs[0] != null) {
            m_columnName =
                    validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
            m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
            if (m_columnIndex < 0) {
                m_columnIndex = 0;
            }
        }

        DataTableSpec[] dts = new DataTableSpec[1];
        dts[0] = createDataTableSpec();
        return dts;
    }

    /**
     * No model-side validation is done.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // The key "column_name" has no constant, and loadValidatedSettingsFrom must use the same
        // literal.
        settings.addString("column_name", m_columnName);
        settings.addString(CFG_ACTION, m_action);
        settings.addString(CFG_VIEW_LABEL, m_viewLabel);
        settings.addStringArray(CFG_FLAGS, m_flags.toArray(new String[0]));
        settings.addString(CFG_QUERY, m_query);
        settings.addString(CFG_OTHER_ARGS, m_otherArgs);
        // Records the plugin version with the settings; loading passes the settings to
        // printPluginVersion.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);

    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        printPluginVersion(settings);

        // Each key is read in its own try block. A missing key keeps the field's current value and
        // is logged at debug level, so settings that lack newer keys still load.
        try {
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_action = settings.getString(CFG_ACTION);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_viewLabel = settings.getString(CFG_VIEW_LABEL);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            // Replaces the flag list with the saved array's contents.
            m_flags = Arrays.asList(settings.getStringArray(CFG_FLAGS));
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_query = settings.getString(CFG_QUERY);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_otherArgs = settings.getString(CFG_OTHER_ARGS);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
    }
}
