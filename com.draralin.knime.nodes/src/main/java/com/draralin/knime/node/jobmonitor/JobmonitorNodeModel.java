/*
 * Node model with no input or output ports. When it is executed in an environment that has a
 * display, it starts an external job monitor script and blocks until that process exits. On save
 * its settings record only the plugin version, and on load they print it.
 */
package com.draralin.knime.node.jobmonitor;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;
import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.GraphicsEnvironment;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Node model that launches the job monitor GUI.
 *
 *
 */
public class JobmonitorNodeModel extends SchroNodeModel {

    // no inputs and outputs
    static final int m_numInports = 0;
    static final int m_numOutports = 0;

    static final String JOB_MONITOR_SCRIPT= "job_monitor_gui.py";

    /**
     * Constructor for the node model.
     */
    protected JobmonitorNodeModel(final int numViews) {
        super(m_numInports, m_numOutports, numViews);
        setAsFreeNode(true);
    }

    /**
     * {@inheritDoc}
     * @throws Exception
     *
     */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
        // Without a display there is nothing to show, so execution ends at once with an empty
        // result array and no process is started.
        if(GraphicsEnvironment.isHeadless()) return new BufferedDataTable[0];
        // The command is the run prefix from MAEFileUtils, a single space, and the script name,
        // run in the model's temporary directory.
        String command = String.format("%s %s", MAEFileUtils.DRARALIN_RUN, JOB_MONITOR_SCRIPT);
        Process proc = MAEFileUtils.exec(command, null, m_tempDir);
        proc.waitFor();
        return null;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        return null;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The plugin version is the only setting stored, since the node has nothing else to
        // configure.
        settings.addString("draralin_plugin_version", DraralinUIPlugin.draralinPluginVersion);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        printPluginVersion(settings);
    }
}
