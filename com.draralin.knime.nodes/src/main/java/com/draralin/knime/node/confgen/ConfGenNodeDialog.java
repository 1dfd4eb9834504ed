/*
 * Supplies the ConfGen node's dialog on top of the task-panel dialog base. It passes the model's
 * allowed input and output structure types to the base and selects inport 0. It opens the CONFGENX
 * Python panel on exactly one settings file. When there are no panel settings but there is a
 * command string, preprocess writes that command to "<jobname>.sh" in the temp directory and
 * getSettingsFile returns that path. Otherwise the JSON settings file is used. Both methods test
 * the same condition, so the path handed to the panel matches the file preprocess writes.
 */
package com.draralin.knime.node.confgen;

import com.draralin.knime.node.taskpanels.TaskPanelNodeDialog;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * <code>ConfGenNodeDialog</code> for the "ConfGen" node.
 * 
 */
public class ConfGenNodeDialog extends TaskPanelNodeDialog {

    /**
     * Initializes components of Conf Gen node dialog
     *
     */
    protected ConfGenNodeDialog(String tabName) {
        super(tabName, ConfGenNodeModel.m_allowedInputTypes, ConfGenNodeModel.m_allowedOutputTypes);
        setInport(0);
    }

    @Override
    protected NodeLogger logger() {
        return NodeLogger.getLogger(ConfGenNodeDialog.class);
    }

    @Override
    protected String nodename() {
        return ConfGenNodeModel.NODE_NAME;
    }

    @Override
    protected boolean preprocess() {
        File shFile = new File(m_tempDir, jobname() + ".sh");
        if (panelSettings().isBlank() && !command().isBlank()) {
            // A failed write is only printed, not rethrown, and preprocess still returns true.
            try {
                MAEFileUtils.writeStringToFile(shFile, command());
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        return true;
    }

    protected File getSettingsFile() {
        if (panelSettings().isBlank() && !command().isBlank()) {
            return new File(m_tempDir, jobname() + ".sh");
        } else {
            return getJSONSettingsFile();
        }
    }

    /**
     * Opens Confgen python panel
     */
    @Override
    protected void showPanel() throws Exception {
        // The panel receives a one-element list holding the absolute path of whichever settings
        // file was chosen.
        List<String> inputFiles = Arrays.asList(getSettingsFile().getAbsolutePath());
        PythonUtils.showPythonPanel("CONFGENX", jobname(), inputFiles);
    }

}
