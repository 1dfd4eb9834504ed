/*
 * Tests that the Molecular Dynamics dialog's settings action writes the stored .msj into
 * PythonService.location with its cfg_file renamed to the current job. The host is started once
 * through NodeTestSupport. The settings carry base64-encoded .cfg and .msj text, and the dialog is
 * built on a single CMS column spec. The private action and job name are reached by reflection.
 */
package com.draralin.knime.node.desmondmoleculardynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.node.NodeTestSupport;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;

/** The Molecular Dynamics dialog with the host started as the runner starts it (temp.dir in a fresh folder). */
class DesmondMolecularDynamicsNodeDialogTest {

    @BeforeAll
    static void startHost() throws Exception {
        // The returned folder is not used. The call is here so that the host and its preferences
        // file exist before any node is created.
        NodeTestSupport.start();
    }

    /** Settings... hands the panel the stored .msj with its cfg_file pointed at this job's .cfg. */
    @Test
    void settingsGivesThePanelTheMsjThatNamesThisJobsCfg() throws Exception {
        Node node = Host.nodes().get(DesmondMolecularDynamicsNodeFactory.class.getName()).createNode();
        NodeSettings s = node.getSettings();
        // Both files are stored base64-encoded under cfg_data and msj_data. The .msj points
        // cfg_file at old/job.cfg, a path other than the job's own, so the test can see it get
        // replaced.
        s.addString("cfg_data", MAEFileUtils.stringTobase64String("time = 1200.0\n"));
        s.addString("msj_data",
            MAEFileUtils.stringTobase64String("task { task = \"desmond:auto\" }\nsimulate { cfg_file = \"old/job.cfg\" }\n"));
        // The dialog's only in-port spec is one DesmondCMSCell column.
        DataTableSpec spec =
            new DataTableSpec(new DataColumnSpecCreator("CMS", DataType.getType(DesmondCMSCell.class)).createSpec());
        DesmondMolecularDynamicsNodeDialog pane =
            (DesmondMolecularDynamicsNodeDialog)node.createDialog(s, new PortObjectSpec[]{spec}, null);
        // settingsAction and m_jobname are private, so setAccessible is needed before invoking or
        // reading them.
        Method settingsAction = DesmondMolecularDynamicsNodeDialog.class.getDeclaredMethod("settingsAction");
        settingsAction.setAccessible(true);
        Field jobName = DesmondMolecularDynamicsNodeDialog.class.getDeclaredField("m_jobname");
        jobName.setAccessible(true);
        try {
            settingsAction.invoke(pane);
            // The assertion expects the file named after the job plus ".msj". The rest of the text
            // must be unchanged except that cfg_file names the bare job name plus ".cfg".
            File msj = new File(PythonService.location, jobName.get(pane) + ".msj");
            assertEquals("task { task = \"desmond:auto\" }\nsimulate { cfg_file = \"" + jobName.get(pane) + ".cfg\" }\n",
                new String(Files.readAllBytes(msj.toPath())));
        } finally {
            // Closing in finally tears the dialog down even when the assertion or the invocation
            // fails.
            pane.onClose();
        }
    }
}
