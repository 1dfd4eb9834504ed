/*
 * Runs a postmortem command-line tool for job ids read from one string column and adds one output
 * row per run. Each row holds the path of the produced zip archive, or a missing cell if there is
 * none, plus the command's console text. configure fixes the input column index and the two-column
 * output spec. execute picks a backend from the first id and builds a base command with the
 * redaction and extra options. It then runs that command once with no ids, once per id, or once
 * with all ids. m_exitStatus gathers failures so execute can warn after all runs.
 */
package com.draralin.knime.node.postmortem;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.BackendConstants;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class PostmortemNodeModel extends SchroNodeModel {

    /**
     * The input column must be of String type; the empty output list is also handed to the dialog.
     */
    static String[] m_allowedInputTypes = {"String"};
    static String[] m_allowedOutputTypes = new String[]{};

    static final int m_numInports = 1;
    static final int m_numOutports = 1;
    static final int OPTIONAL_PORT = 1;
    String m_columnName = "";
    int m_columnIndex = 0;
    static final String CFG_AUTO_REPLACE = "auto_replace";
    /**
     * Default true, so sensitive information is hidden unless the user unticks it; execute
     * translates this flag differently per backend.
     */
    private boolean m_autoReplace = true;
    static final String CFG_OTHER_ARGS = "other_args";
    private String m_otherArgs = "";
    static final String CFG_FOR_EACH_ROW = "for_each_row";
    private boolean m_forEachRow = false;

    /**
     * The executable path is wrapped in double quotes; for the jobserver variant the postmortem
     * subcommand is appended outside the quotes.
     */
    private static final String JOBCONTROL_POSTMORTEM =
            MAEFileUtils.doubleQuoteString(MAEFileUtils.DRARALIN_UTILITIES + "postmortem");
    private static final String JOBSERVER_POSTMORTEM =
            MAEFileUtils.doubleQuoteString(MAEFileUtils.draralin
                    + MAEFileUtils.separator + "jsc") + " postmortem";

    private static final String JOBCONTROL_AUTOREPLACE_OPTION = "-autoreplace";
    private static final String JOBCONTROL_OUTPUT_OPTION = "-output";
    private static final String JOBSERVER_NOREDACT_OPTION = "--without-redaction";

    /**
     * Holds a nonzero exit status from any run in the current execute; it is set back to 0 at the
     * start of each execute.
     */
    private int m_exitStatus = 0;

    protected PostmortemNodeModel(final int numViews) {
        super(SchroNodeModel.createPorts(m_numInports, OPTIONAL_PORT),
              SchroNodeModel.createPorts(m_numOutports), numViews);
        m_nodeName = "Postmortem";
        m_flowVariablePrefix = m_nodeName;
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
        pushBackendFlowVariable(BackendConstants.prefixDollarDraralinUtilities("postmortem"));

        BufferedDataContainer buffDataContainer = m_exec.createDataContainer(createDataTableSpec());
        m_tempFileObj.setCleanAllWithJobname(false);
        m_exitStatus = 0;

        // All runs share one directory named after the job name under the temp dir; mkdir's return
        // value is not checked, so an existing directory is reused.
        File outDir = new File(m_tempDir, m_jobname);
        outDir.mkdir();

        List<String> jobIds = getJobIdsFromInput(inData);

        // Only the first id decides the backend, so every id is sent to that one backend. With no
        // ids, jobcontrol is used.
        boolean jobserverJob = !jobIds.isEmpty() ? PythonUtils.isJobserverJob(jobIds.get(0)) : false;
        // Jobserver jobs are always run per id, whatever the for-each-row setting says.
        boolean forEachRow = jobserverJob ? true : m_forEachRow;
        String backend = jobserverJob ? JOBSERVER_POSTMORTEM : JOBCONTROL_POSTMORTEM;

        SCommand baseCommand = new SCommand(backend);
        // Example: with autoReplace true, a jobcontrol command gets -autoreplace and a jobserver
        // command gets no option. With it false, only a jobserver command gets
        // --without-redaction.
        if (jobserverJob) {
            if (!m_autoReplace) { // jobserver redacts by default and --without-redaction turns it off
                baseCommand.add(JOBSERVER_NOREDACT_OPTION);
            }
        } else {
            if (m_autoReplace) { // jobcontrol doesn't redact by default, but -autoreplace turns it on
                baseCommand.add(JOBCONTROL_AUTOREPLACE_OPTION);
            }
        }
        // Extra user arguments follow the redaction option and come before the output option or
        // the ids.
        baseCommand.addAll(SCommand.split(m_otherArgs));

        // With no ids (no table, or only blank cells), one run is made with -output set to the job
        // name, and its result files are then looked up under that job name.
        if (jobIds.isEmpty()) {
            baseCommand.add(JOBCONTROL_OUTPUT_OPTION);
            baseCommand.add(m_jobname);
            execAndAppendRows(baseCommand, jobserverJob, outDir, m_jobname, buffDataContainer);
        } else if (forEachRow) {
            // Each id gets a fresh copy of the base command, so ids do not pile up between runs.
            // Each run adds one row whose files are named after its id.
            for (String jobId: jobIds) {
                SCommand command = new SCommand(baseCommand);
                command.add(jobId);
                execAndAppendRows(command, jobserverJob, outDir, jobId, buffDataContainer);
            }
        } else {
            // All ids go into one call, and the result files are looked up using the first id as
            // the basename, so exactly one row is added.
            SCommand command = new SCommand(baseCommand);
            command.addAll(jobIds);
            execAndAppendRows(command, jobserverJob, outDir, jobIds.get(0), buffDataContainer);
        }

        buffDataContainer.close();

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        outputBT[0] = buffDataContainer.getTable();

        // A failing command does not fail the node; all rows are still returned and only a warning
        // is set.
        if (m_exitStatus != 0) {
            setWarningMessage("One of the postmortem commands failed. See the output table for the command output");
        }

        return outputBT;
    }

    /**
     * Trims the value at m_columnIndex in every row and skips blank ones; duplicates are kept.
     * Returns an empty list when the optional port has no table.
     */
    protected List<String> getJobIdsFromInput(final BufferedDataTable[] inData) {
        List<String> jobIds = new ArrayList<>();
        if (inData != null && inData[0] != null) {
            inData[0].forEach(row -> {
                String jobId = row.getCell(m_columnIndex).toString().trim();
                if (!jobId.isEmpty()) {
                    jobIds.add(jobId);
                }
            });
        }
        return jobIds;
    }

    /**
     * Example: basename "123" expects 123.txt for the console output, plus 123-postmortem.zip
     * (jobserver) or 123-archive.zip (jobcontrol), all in outDir.
     */
    protected void execAndAppendRows(final SCommand command, final boolean jobserverJob,
                                     final File outDir, final String outBasename,
                                     final BufferedDataContainer buffDataContainer) throws Exception {
        // Postmortem produces a .txt file and a zip file with postmortem content
        // The .zip file has a different suffix based on the backend used
        File outFile = new File(outDir, outBasename + ".txt");
        String archiveFileSuffix = jobserverJob ? "-postmortem" : "-archive";
        File archiveFile = new File(outDir,  outBasename + archiveFileSuffix + ".zip");

        execCommand(command, outDir, outFile);
        appendRowsToTable(buffDataContainer, archiveFile, outFile);
    }

    protected void execCommand(final SCommand command, final File outDir, final File outFile) throws Exception {

        long startTime = System.currentTimeMillis();
        Process proc = command.exec(outDir, null, outFile, null, true);
        // When several runs happen, m_commandForFlowVariable ends up with the text of the last
        // command run.
        m_commandForFlowVariable = command.join();

        m_allProcs.add(proc);
        int exitStatus = proc.waitFor();

        // Only nonzero statuses are stored, so a later success does not clear an earlier failure.
        if (exitStatus != 0) {
            m_exitStatus = exitStatus;
            logger.warnWithFormat("Error in running postmortem for command: \"%s\"", command.join());
        }
        logger.info("Completed time " + getElapsedTime(startTime));
    }

    protected void appendRowsToTable(final BufferedDataContainer buffDataContainer,
                                     final File archiveFile, final File outFile) {
        String outText = MAEFileUtils.readFileIntoString(outFile).trim();

        DataCell archiveFileCell = null;
        // A row is added even when the archive is missing; only the path cell becomes missing.
        if (archiveFile.isFile()) {
            archiveFileCell = new StringCell(archiveFile.getAbsolutePath());
        } else {
            archiveFileCell = DataType.getMissingCell();
            logger.warnWithFormat("Postmortem archive file '%s' is not found.", archiveFile.getAbsolutePath());
        }

        DataCell[] cells = new DataCell[] {archiveFileCell,
                                          MAEFileUtils.createTextFileInstance(outText)};
        DataRow row = new DefaultRow(NodeUtils.getNextRowKey(buffDataContainer), cells);
        buffDataContainer.addRowToTable(row);
    }

    /**
     * Does nothing here; m_exitStatus is cleared at the start of execute instead.
     */
    @Override
    protected void reset() {
    }

    /**
     * Column order must match the cell order built in appendRowsToTable: archive path first,
     * console text second.
     */
    private DataTableSpec createDataTableSpec() {
        DataColumnSpec[] dcs = new DataColumnSpec[2];
        dcs[0] = new DataColumnSpecCreator("Postmortem file", StringCell.TYPE).createSpec();
        dcs[1] = new DataColumnSpecCreator("Command Output", TextFileCell.TYPE).createSpec();
        return new DataTableSpec(dcs);
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Without an input spec, the previous column name and index are kept. A name not found in
        // the spec (index -1) falls back to column 0.
        if (inSpecs != null && inSpecs[0] != null) {
            m_columnName = validateSpecs(inSpecs[0], m_columnName, m_allowedInputTypes);
            m_columnIndex = inSpecs[0].findColumnIndex(m_columnName);
            if (m_columnIndex < 0) {
                m_columnIndex = 0;
            }
        }
        DataTableSpec[] dts = new DataTableSpec[1];
        dts[0] = createDataTableSpec();
        return dts;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString("column_name", m_columnName);
        settings.addBoolean(CFG_AUTO_REPLACE, m_autoReplace);
        settings.addString(CFG_OTHER_ARGS, m_otherArgs);
        settings.addBoolean(CFG_FOR_EACH_ROW, m_forEachRow);
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Each key is read on its own. A missing key is only logged at debug level and the field
        // keeps its current value, so settings lacking, for example, for_each_row still load.
        printPluginVersion(settings);
        try {
            m_columnName = settings.getString("column_name");
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_autoReplace = settings.getBoolean(CFG_AUTO_REPLACE);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_otherArgs = settings.getString(CFG_OTHER_ARGS);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_forEachRow = settings.getBoolean(CFG_FOR_EACH_ROW);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
    }
}
