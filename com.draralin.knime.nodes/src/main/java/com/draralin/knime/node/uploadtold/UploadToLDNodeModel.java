package com.draralin.knime.node.uploadtold;

import com.draralin.knime.node.ldadmin.LDAdminNodeModel;
import com.draralin.knime.util.LiveDesignUtils;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SCommand;
import com.draralin.knime.util.SchrodFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Implementation of NodeModel for Draralin LiveDesign node models.
 */
public class UploadToLDNodeModel extends UploadToLDBaseNodeModel {

    /** Name of the node. */
    protected static String nodeName = "UploadLDModel";

    // Model keys
    static final String CFG_LD_PROTOCOL = "ldprotocol";

    /** Selected protocol */
    protected String m_LDProtocol = "Same as current";

    /**
     * Constructor for the node model.
     *
     * @param numViews Number of node views.
     */
    protected UploadToLDNodeModel(int numViews) {
        super(numViews);

        logger = NodeLogger.getLogger(UploadToLDNodeModel.class);
        m_nodeName = nodeName;
    }

    /**
     * Upload the corresponding generic KNIME protocol for the current KNIME version to the host. If protocol file is
     * not found in the plugin or there is an error in running LiveDesign_admin.py script, then protocol id will be a
     * empty string.
     *
     * @param protocolName Name of the protocol
     * @return LiveDesign protocol id
     */
    protected String uploadGenericProtocol(String protocolName) throws InvalidSettingsException {
        // Every failure returns an empty id instead of throwing. prepareFinalCommand turns an
        // empty id into an InvalidSettingsException.
        File protocolFile = getReferenceProtocolFile(protocolName, ".zip");
        if (protocolFile == null) {
            logger.errorWithFormat("Could not find file for protocol: '%s' in the installation", protocolName);
            return "";
        }

        KNIME_SCRIPTS_LOADER.loadAll();

        SCommand command = new SCommand();
        command.setKNIMEScript("LiveDesign_admin.py");
        command.addAll(LiveDesignUtils.getHostAndLoginOptions(m_connectionInformation));
        command.add("-type");
        command.add("protocol");
        command.add("-mode");
        command.add("upload");
        command.add("-file");
        command.add(protocolFile.getAbsolutePath());
        command.add("-standard");

        // Stays -1 if starting or waiting for the process throws, which forces the failure branch.
        int exitStatus = -1;
        String protocolURL = "";
        File outFile = new File(m_tempDir, m_jobname + ".log");

        try {
            Process proc = command.exec(m_tempDir, null, outFile, null, false);

            // Logged with the password removed.
            LiveDesignUtils.logCommandWithoutPassword(command.join(), logger);
            MAEFileUtils.logAndWaitForProc(logger, proc, m_exec);

            exitStatus = proc.exitValue();

        } catch (IOException | InterruptedException ex) {
            logger.error(ex.getMessage());
        }

        String protocolId = "";

        if (exitStatus == 0) {
            logger.info(MAEFileUtils.readFileIntoString(outFile));
            // The script output holds a protocol URL, and the id is taken from that URL. An empty
            // result is reported and returned as an empty id.
            protocolURL = LDAdminNodeModel.parseOutput(outFile);
            protocolId = LiveDesignUtils.getProtocolIDFromURL(protocolURL);
            if (protocolId.isBlank()) {
                logger.errorWithFormat("Could not parse the protocol id from command output '%s'", protocolURL);
                return "";
            }
        } else {
            logger.error(MAEFileUtils.readFileIntoString(outFile));
            logger.error("Could not upload protocol. Backend returned an exit status: " + exitStatus);
        }

        return protocolId;
    }

    /**
     * Set the options for the command that will be run when this node executes, with the protocol id, the model
     * folder and the protocol verify option.
     *
     * @param baseCommand Command with options to pass to the script.
     * @throws IOException
     * @throws InvalidSettingsException
     */
    @Override
    protected void prepareFinalCommand(SCommand baseCommand) throws IOException, InvalidSettingsException {
        // Adds the protocol id, an optional model folder and an optional verify option. It throws
        // before adding anything if no id can be found.
        String protocolId = "";
        String protocolName = "";

        if (protocolSameAsCurrent()) {
            protocolName = m_protocolTypeFromFV.getCurrentProtocolName();

            // An empty id means the generic protocol for the current version is not on the host,
            // so it is uploaded from the plugin.
            protocolId = PythonUtils.getLDProtocolId(m_connectionInformation, protocolName);

            if (protocolId.isBlank()) {
                String host = m_connectionInformation.getHost();
                logger.infoWithFormat("Protocol '%s' for the current version does not exist in %s", protocolName, host);
                logger.infoWithFormat("Uploading protocol '%s' to %s", protocolName, host);
                protocolId = uploadGenericProtocol(protocolName);
                if (protocolId.isBlank()) {
                    throw new InvalidSettingsException("Error in uploading generic protocol for the current version");
                }
            }
            // protocolId is non-blank here and must be numeric for parseInt.
            logger.infoWithFormat("Protocol used to upload the model is '%s'",
                    new LiveDesignProtocol(protocolName, Integer.parseInt(protocolId)).getProtocol());

        } else {
            protocolName = m_LDProtocol;
            // Parses the dialog's saved string. An unparsable value throws here, before any
            // options are added.
            protocolId = Integer.toString(new LiveDesignProtocol(m_LDProtocol).getId());
        }

        if (protocolId.isBlank()) {
            throw new InvalidSettingsException(String.format("Error in getting the protocol id for '%s'", protocolName));
        }

        baseCommand.add("-protocol_id");
        baseCommand.add(protocolId);

        String modelFolder = getActualFolder(m_modelFolder);

        // The option is left out entirely when the folder resolves to blank.
        if (!modelFolder.isBlank()) {
            baseCommand.add("-model_folder");
            baseCommand.add(modelFolder);
        }

        baseCommand.addAll(getProtocolVerifyOption());
    }

    /**
     * Get the reference protocol file for the selected protocol.
     * <p>
     * Replace whitespace in the name with underscore. For example, Quick_Docking.zip
     */
    private File getReferenceProtocolFile(String protocolName, String ext) {
        // For example, "Quick Docking" becomes data/livedesign_protocols/Quick_Docking.zip.
        String protocolFilename = protocolName.replace(' ', '_') + ext;
        String protocolFilepath = String.format("%s/%s", "data/livedesign_protocols", protocolFilename);
        return SchrodFileUtils.getFileFromPlugin(protocolFilepath);
    }

    /**
     * Get the verify protocol option list for the selected protocol. If there is the reference protocol file for the
     * selected protocol present in the plugin, then it will be used to verify the schema of the protocol in the host. A
     * copy of this reference protocol file is placed in the temporary directory.
     *
     * @return Option list
     * @throws IOException
     */
    protected List<String> getProtocolVerifyOption() throws IOException {
        // If the name cannot be parsed, it is logged and no verify option is added, so the upload
        // still goes ahead without verification.
        String selectedProtocolName = "";
        try {
            if (protocolSameAsCurrent()) {
                selectedProtocolName = m_protocolTypeFromFV.getCurrentProtocolName();

            } else {
                selectedProtocolName = new LiveDesignProtocol(m_LDProtocol).getName();

            }
        } catch (IllegalArgumentException ex) {
            logger.warn(ex.getMessage());
        }

        if (selectedProtocolName.isEmpty()) {
            return Collections.emptyList();
        }

        // A .zip reference is preferred over .json. ext is kept so the temporary copy has the same
        // extension, e.g. jobname "job1" gives job1_protocol_ref.zip.
        String ext = ".zip";
        File protocolFile = getReferenceProtocolFile(selectedProtocolName, ext);
        if (protocolFile == null) {
            ext = ".json";
            protocolFile = getReferenceProtocolFile(selectedProtocolName, ext);
        }

        if (protocolFile == null) {
            logger.debugWithFormat("Reference protocol file for the selected protocol '%s' not available.",
                    selectedProtocolName);
            return Collections.emptyList();
        }

        List<String> verifyOption = new ArrayList<>();

        File tempProtocolFile = new File(m_tempDir, String.format("%s_protocol_ref%s", m_jobname, ext));
        SchrodFileUtils.copyFile(protocolFile, tempProtocolFile);

        verifyOption.add("-verify_protocol");
        verifyOption.add(tempProtocolFile.getAbsolutePath());

        return verifyOption;
    }

    /**
     * Return true if the protocol to be used in LiveDesign is same as that for the current KNIME version.
     *
     * @return Upload protocol used for the current KNIME version to LiveDesign
     */
    @Override
    protected boolean protocolSameAsCurrent() {
        // Must match the dialog's first combo item exactly.
        return m_LDProtocol.equals("Same as current");
    }

    /** {@inheritDoc} */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        super.loadValidatedSettingsFrom(settings);
        try {
            // If the key is missing, the previous value is kept (initially "Same as current"), so
            // settings without this key still load.
            m_LDProtocol = settings.getString(UploadToLDNodeModel.CFG_LD_PROTOCOL);

        } catch (InvalidSettingsException ignored) {
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        super.saveSettingsTo(settings);
        settings.addString(UploadToLDNodeModel.CFG_LD_PROTOCOL, m_LDProtocol);
    }
}
