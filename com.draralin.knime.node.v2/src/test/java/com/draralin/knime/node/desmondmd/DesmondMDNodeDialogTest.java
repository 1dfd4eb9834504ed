/*
 * Opens the registered Desmond MD node's dialog through the host, on an input spec with a single
 * DesmondCMSCell column. Each case first edits the node's default settings, then works on the
 * dialog's private components, which field() reads by reflection. A renamed field makes
 * getDeclaredField throw, which fails the test. The Advanced Options case needs a display and is
 * skipped when none is present.
 */
package com.draralin.knime.node.desmondmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.node.TestHost;
import com.draralin.knime.type.desmondcms.DesmondCMSCell;

/** The Desmond MD dialog as the host opens it on a CMS input, with the node's settings changed by each case. */
class DesmondMDNodeDialogTest {

    @BeforeAll
    static void startHost() {
        TestHost.start();
    }

    /**
     * Each case gets a fresh node from the registered factory, so no settings carry over from one
     * case to the next.
     */
    private static Node node() throws Exception {
        return Host.nodes().get(DesmondMDNodeFactory.class.getName()).createNode();
    }

    private static NodeDialogPane dialog(final Node node, final NodeSettings settings) throws Exception {
        DataTableSpec spec =
            new DataTableSpec(new DataColumnSpecCreator("Input", DataType.getType(DesmondCMSCell.class)).createSpec());
        // The single input is a spec only; no data is needed just to open the dialog.
        return node.createDialog(settings, new PortObjectSpec[]{spec}, null);
    }

    /** A component of the dialog that it keeps to itself. */
    private static Object field(final NodeDialogPane pane, final String name) throws Exception {
        Field f = DesmondMDNodeDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(pane);
    }

    /** Add after loading a restraint gives a blank row that the restraint table still paints. */
    @Test
    void restraintTablePaintsARowAddedAfterLoadedRestraints() throws Exception {
        Node node = node();
        NodeSettings s = node.getSettings();
        // One force constant and one atom selection together make a single loaded restraint.
        s.addDoubleArray(DesmondMDNodeModel.CFG_RESTRAINT_FORCE_CONSTANT, 5.0);
        s.addStringArray(DesmondMDNodeModel.CFG_RESTRAINT_ATOMS, "backbone");
        NodeDialogPane pane = dialog(node, s);
        ((JButton)field(pane, "m_add")).doClick();
        JTable table = (JTable)field(pane, "restraints_table");
        // The table is sized to its preferred size and painted into an offscreen image. The test
        // passes when painting the loaded row and the added blank row does not throw.
        table.setSize(table.getPreferredSize());
        table.paint(new BufferedImage(table.getWidth(), table.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    /** The saved thermostat, barostat and coupling style are what the dialog shows and saves again. */
    @Test
    void dialogKeepsTheSavedThermostatBarostatAndCouplingStyle() throws Exception {
        Node node = node();
        NodeSettings s = node.getSettings();
        s.addString(DesmondMDNodeModel.CFG_ENSEMBLE_CLASS, "NPT");
        s.addString(DesmondMDNodeModel.CFG_THERMOSTAT_METHOD, "Langevin");
        s.addString(DesmondMDNodeModel.CFG_BAROSTAT_METHOD, "Langevin");
        s.addString(DesmondMDNodeModel.CFG_COUPLING_STYLE, "Anisotropic");
        // applyDialog returns the settings the dialog saves, which must match the three values set
        // above.
        NodeSettings saved = node.applyDialog(dialog(node, s));
        assertEquals("Langevin", saved.getString(DesmondMDNodeModel.CFG_THERMOSTAT_METHOD));
        assertEquals("Langevin", saved.getString(DesmondMDNodeModel.CFG_BAROSTAT_METHOD));
        assertEquals("Anisotropic", saved.getString(DesmondMDNodeModel.CFG_COUPLING_STYLE));
    }

    /** Advanced Options opened again shows the thermostat and barostat chosen before, not the ensemble's. */
    @Test
    void advancedOptionsKeepTheChosenThermostatWhenOpenedAgain() throws Exception {
        // The options window has to be shown on screen, so the case is skipped when the
        // environment is headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Node node = node();
        NodeDialogPane pane = dialog(node, node.getSettings());
        JComboBox<?> thermostat = (JComboBox<?>)field(pane, "m_thermostatMethod");
        JComboBox<?> barostat = (JComboBox<?>)field(pane, "m_barostatMethod");
        // The selection is made on the event thread and finishes before the button is clicked.
        // invokeLater is used for the click so that this thread is not held while the click runs.
        SwingUtilities.invokeAndWait(() -> thermostat.setSelectedItem("Langevin"));
        SwingUtilities.invokeLater(((JButton)field(pane, "m_advancedOptions"))::doClick);
        JDialog options = null;
        // Polls every 50 ms, for up to 10 seconds, for a showing JDialog with the options title.
        for (long end = System.currentTimeMillis() + 10000; options == null && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                    && "Molecular Dynamics - Advanced Options".equals(((JDialog)w).getTitle())) {
                    options = (JDialog)w;
                }
            }
        }
        assertNotNull(options, "Advanced Options did not open");
        Object[] shown = new Object[2];
        // The selections are read on the event thread while the options dialog is open.
        SwingUtilities.invokeAndWait(() -> {
            shown[0] = thermostat.getSelectedItem();
            shown[1] = barostat.getSelectedItem();
        });
        JDialog ok = options;
        // The dialog is hidden before the assertions, so a failed assertion does not leave it
        // showing.
        SwingUtilities.invokeAndWait(() -> ok.setVisible(false));
        assertEquals("Langevin", shown[0]);
        assertEquals("Langevin", shown[1]);
    }
}
