/*
 * Node with no inputs and one output that runs a backend executable with a help option and
 * publishes what it prints. configure works out the backend from the 'backend' flow variable or
 * the saved setting and fails if both are empty; it must run before execute for the flow value to
 * take effect. execute runs "backend option" in a fresh temp directory and waits for it to finish.
 * It then merges the stdout and stderr files into one text file, shows that file in the node view
 * and emits a one-row table holding the text. Settings persist under the backend and help_option
 * keys.
 */
package com.draralin.knime.node.gethelp;

import com.draralin.knime.type.textfile.TextFileCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.SchrodTempFile;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Node model that runs a backend with its help option and outputs the
 * combined stdout and stderr as a single text cell.
 */
public class GetHelpNodeModel extends SchroNodeModel {

    GetHelpNodeModel thisObj = null;

    static String nodeName = "GetHelp";
    static final int m_numInports = 0;
    static final int m_numOutports = 1;

    static final String CFG_BACKEND = "backend";
    private String m_backend = "";
    static final String DEFAULT_HELP_OPTION = "-h";
    static final String CFG_HELP_OPTION = "help_option";
    private String m_helpOption = DEFAULT_HELP_OPTION;
    /**
     * Set only by configure; when it is non-empty, it overrides m_backend in execute.
     */
    private String m_flowBackend = "";

    public static final String OUTFILE_SUFFIX = "-out.txt";
    public static final String ERRFILE_SUFFIX = "-err.txt";

    /**
     * Constructor for the node model.
     */
    protected GetHelpNodeModel(final int numViews) {
        super(m_numInports, m_numOutports, numViews);
        thisObj = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        checkDraralin();
        clearAllViews();

        m_exec = exec;

        // The job name starts with "GetHelp_" and names the temp directory and all output files.
        String jobname = getJobName(nodeName + "_");
        try {
            // Each run gets its own temp directory; a FileNotFoundException is logged and then
            // rethrown, which ends execution.
            m_tempFileObj = new SchrodTempFile(jobname, logger);
            m_tempDir = m_tempFileObj.getTempDir();
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }

        // A flow variable takes priority over the dialog setting.
        String backend = m_flowBackend.isEmpty() ? m_backend : m_flowBackend;
        // The prefix test ignores leading whitespace, but replace substitutes every occurrence of
        // $DRARALIN, not just the first.
        if (backend.trim().startsWith("$DRARALIN")) {
            backend = backend.replace("$DRARALIN", MAEFileUtils.draralin);
        }
        // For example, backend "/opt/tool" and option "-h" give "/opt/tool -h"; an empty option
        // leaves a trailing space.
        String command = String.format("%s %s", backend, m_helpOption);

        Process proc = null;
        ViewData vData = null;

        logger.info("Running command '" + command + "'");
        File helpOutFile = new File(m_tempDir, jobname + OUTFILE_SUFFIX);
        File helpErrFile = new File(m_tempDir, jobname + ERRFILE_SUFFIX);
        // helpOutFile and helpErrFile are passed as separate destinations so that each stream is
        // captured to its own file.
        proc = MAEFileUtils.exec(command, null, m_tempDir, helpOutFile,
                helpErrFile, true);
        // Registered in the shared process list held by the superclass.
        m_allProcs.add(proc);
        // Waits for the process to end before merging the files; the exit value is not inspected.
        proc.waitFor();

        File helpFile = new File(m_tempDir, jobname + ".txt");
        // Merges stdout first and stderr second into the single help file.
        SchrodFileUtils.mergeFiles(
                Arrays.asList(new File[] { helpOutFile, helpErrFile }),
                helpFile);

        // The merged file feeds view index 0, the only view declared by the factory.
        vData = new ViewData(this, helpFile, SchroNodeModel.m_viewDest.NODEVIEW, 0);
        m_views.add(vData);
        checkAndUpdateViews();

        // Uses the same spec as configure, so the output matches what was announced.
        BufferedDataContainer bdc = exec.createDataContainer(createDataTableSpec());
        String helpText = MAEFileUtils.readFileIntoString(helpFile);
        DataCell[] cells = new DataCell[] { MAEFileUtils
                .createTextFileInstance(helpText) };
        // The table always holds exactly one row, keyed "Row0".
        DataRow row = new DefaultRow(new RowKey("Row0"), cells);
        bdc.addRowToTable(row);
        bdc.close();

        BufferedDataTable[] outputBT = new BufferedDataTable[1];
        outputBT[0] = bdc.getTable();

        // Readers and view streams are closed after the table is built. The temp files are removed
        // only when the plugin's delete preference is on.
        m_tempFileObj.cleanupReaders();
        closeAllViewStreams();

        if (DraralinUIPlugin.deleteTempFiles()) {
            m_tempFileObj.cleanup();
        }

        exec.setProgress(0.01, "Finished");
        setStatus(Status.FINISHED);
        m_exec = null;
        return outputBT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * One column, "Help message", typed as TextFileCell.
     */
    private DataTableSpec createDataTableSpec() {
        final int numCols = 1;
        DataColumnSpec[] dcs = new DataColumnSpec[numCols];
        DataColumnSpecCreator dcsc = null;

        dcsc = new DataColumnSpecCreator("Help message", TextFileCell.TYPE);

        dcs[0] = dcsc.createSpec();
        return new DataTableSpec(dcs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        Map<String, FlowVariable> flowVariableMap = getAvailableFlowVariables();
        // Reset on every configure so that a flow variable removed since the last run does not
        // linger.
        m_flowBackend = "";
        if (flowVariableMap.containsKey(CFG_BACKEND)) {
            // Trimmed, so a whitespace-only variable counts as unset.
            m_flowBackend = flowVariableMap.get(CFG_BACKEND).getStringValue()
                    .trim();
        }
        // At least one source must give a backend; otherwise the node cannot be configured.
        if (m_flowBackend.isEmpty() && m_backend.isEmpty()) {
            throw new InvalidSettingsException(
                    "Either backend path or the 'backend' flow "
                            + "variable should be specified.");
        }

        DataTableSpec[] dts = new DataTableSpec[1];
        dts[0] = createDataTableSpec();
        return dts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString(CFG_BACKEND, m_backend);
        settings.addString(CFG_HELP_OPTION, m_helpOption);
        // The plugin version is saved with the settings and is read back by printPluginVersion
        // when they are loaded.
        settings.addString("draralin_plugin_version",
                DraralinUIPlugin.draralinPluginVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO arg0)
            throws InvalidSettingsException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Each key is read on its own. A missing key is logged at debug level and keeps the
        // current value: initially "" for the backend and "-h" for the option.
        printPluginVersion(settings);
        try {
            m_backend = settings.getString(CFG_BACKEND);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
        try {
            m_helpOption = settings.getString(CFG_HELP_OPTION);
        } catch (InvalidSettingsException isex) {
            logger.debug(isex.getMessage());
        }
    }
}
