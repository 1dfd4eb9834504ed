/*
 * Uploads a model to LiveDesign by running an external script on the workflow path named in the
 * settings. configure insists the path is non-empty and forces overwriting. execute writes a
 * predictions file from the input table spec and builds the command through the inherited
 * setupCommand and prepareFinalCommand, which appends the upload-as-path flag. It then runs the
 * command in the temporary directory and fails on a nonzero exit status. The path is persisted
 * under the same key the dialog uses.
 */
package com.draralin.knime.node.uploadtold;

import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SCommand;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The main class for the UploadServerToLD node; most of the work is done
 * in the UploadToLDNodeModel class.
 */
public class UploadServerToLDNodeModel extends UploadToLDNodeModel {

    static final String CFG_WORKFLOW_PATH = "workflow_path";

    private String m_workflowPath = "";

    // command line option to upload the workflow as a path
    public static final String UPLOAD_AS_PATH_OPTION = " -upload_workflow_as_path";

    protected UploadServerToLDNodeModel(final int numViews) {
        super(numViews);

        logger = NodeLogger.getLogger(UploadServerToLDNodeModel.class);
        nodeName = "UploadServerLDModel";
        m_nodeName = nodeName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData) throws Exception {
        // The model name is the basename of the configured workflow path, as computed by
        // MAEFileUtils.
        String modelName = MAEFileUtils.getBasename(m_workflowPath);
        File predictionsFile = writePredictionsFile(inData[0].getDataTableSpec());

        // build the script command
        SCommand command = new SCommand();
        setupCommand(command, new File(m_workflowPath), predictionsFile, modelName);
        prepareFinalCommand(command);

        KNIME_SCRIPTS_LOADER.loadAll();
        Process proc = command.exec(m_tempDir, null, null, null, false);

        LiveDesignUtils.logCommandWithoutCredentials(command, logger);

        // This wait must finish before exitValue is called, because exitValue throws if the
        // process is still running.
        MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);

        // check for error
        int exitStatus = proc.exitValue();
        if (exitStatus != 0) {
            logger.error("Backend returned an exit status: " + exitStatus);
            throw new Exception("Error in uploading model to LiveDesign.");
        }

        // No output tables are produced on success.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<String> getProtocolVerifyOption() throws IOException {
        // Server uploads add no protocol-verification options to the command.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepareFinalCommand(final SCommand baseCommand) throws IOException, InvalidSettingsException {
        super.prepareFinalCommand(baseCommand);

        // The flag is added after all base options are in place.
        baseCommand.add(UPLOAD_AS_PATH_OPTION);
    }

    @Override
    protected DataTableSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        super.configure(inSpecs);

        // Server-side upload always overwrites an existing model
        m_overwriteModel = true;

        // The field starts as an empty string and a missing key leaves it unchanged, so a node
        // never given a path fails here.
        if (m_workflowPath.isEmpty()) {
            throw new InvalidSettingsException("No workflow path specified.");
        }

        return null;
    }

    /**
     * Save this node's settings into the specified settings object.
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        super.saveSettingsTo(settings);

        settings.addString(CFG_WORKFLOW_PATH, m_workflowPath);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        super.loadValidatedSettingsFrom(settings);

        try {
            m_workflowPath = settings.getString(CFG_WORKFLOW_PATH);
        } catch (final InvalidSettingsException ise) {
            // keep the current path when the setting is missing
        }
    }
}
