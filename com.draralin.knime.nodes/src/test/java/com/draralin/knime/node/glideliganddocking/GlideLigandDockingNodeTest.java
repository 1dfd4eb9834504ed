/*
 * Drives the Glide ligand docking dialog through Swing as a user would. The Glide grid
 * multi-reader is run on a two-entry zip to get a grid table, and a one-row ligand table is built
 * from the resource two.mae. A job folder is written and the dialog is opened on both tables. The
 * test clicks "Read Maestro Settings...", waits for the file chooser window, approves the job
 * file, then polls applyDialog until the settings can be saved. It checks that reference_ligand
 * holds exactly the bytes written to the reference file.
 */
package com.draralin.knime.node.glideliganddocking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.runner.Host;

import com.draralin.knime.node.NodeTestSupport;
import com.draralin.knime.type.maestro.MaestroCell;

/**
 * The Glide ligand docking dialog, driven as a user does: its "Read Maestro Settings..." button and file
 * chooser, on a grid read by the Glide grid reader and a Maestro ligand.
 */
class GlideLigandDockingNodeTest {

    /**
     * Depth-first walk of the component tree; each child is tested before its own children are
     * searched. The first AbstractButton whose text equals the given text exactly is returned, or
     * null when none matches.
     */
    private static AbstractButton button(final Container c, final String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) {
                return (AbstractButton)child;
            }
            AbstractButton b = child instanceof Container ? button((Container)child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Same walk as button, but for a JFileChooser. It is run on every window because the chooser
     * shows in its own window, not inside the dialog panel.
     */
    private static JFileChooser chooser(final Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JFileChooser) {
                return (JFileChooser)child;
            }
            JFileChooser f = child instanceof Container ? chooser((Container)child) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** A job file named other than its folder finds the reference ligand named after the job. */
    @Test
    void readMaestroSettingsFindsTheReferenceLigandNamedAfterTheJobFile() throws Exception {
        // The chooser must really appear on screen, so the test is skipped on a headless JVM.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        File dir = NodeTestSupport.start();
        File zip = new File(dir, "site.zip");
        // The grid archive holds two entries, site.grd and site_coul2.fld, each with a short text
        // body.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"site.grd", "site_coul2.fld"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write((name + " grid data").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        Node reader = Host.nodes().get("com.draralin.knime.node.glidegridmultireader.GlideGridMultiReaderNodeFactory")
            .createNode();
        org.knime.core.node.NodeSettings rs = reader.getSettings();
        // DataURL and saveGrid are given as one-element arrays, pairing the single zip URL with
        // its save flag.
        rs.addStringArray("DataURL", zip.toURI().toString());
        rs.addBooleanArray("saveGrid", true);
        reader.loadSettings(rs);
        reader.configure(new PortObjectSpec[0]);
        // The reader has no in-ports, so it is configured and executed on empty arrays. Out-port 0
        // is the grid table.
        BufferedDataTable grids = (BufferedDataTable)reader.execute(new PortObject[0], new ExecutionContext())[0];

        DataTableSpec spec = new DataTableSpec(new String[]{"Ligand"}, new DataType[]{MaestroCell.TYPE});
        BufferedDataContainer c = new ExecutionContext().createDataContainer(spec);
        // two.mae is read relative to NodeTestSupport's package, com.draralin.knime.node, and put
        // whole into one MaestroCell.
        String mae = new String(NodeTestSupport.class.getResourceAsStream("two.mae")
            .readAllBytes(), StandardCharsets.UTF_8);
        c.addRowToTable(new DefaultRow(new RowKey("Row0"), new DataCell[]{new MaestroCell(mae)}));
        c.close();
        BufferedDataTable ligands = c.getTable();

        File jobDir = new File(dir, "dock1");
        jobDir.mkdir();
        // The job file is run.in inside dock1, so its name differs from its folder. Its
        // REF_LIGAND_FILE names ref.maegz, which is never created. Only run.reflig.maegz exists,
        // so the assertion holds only if the reference is found by the job file's base name.
        File jobFile = new File(jobDir, "run.in");
        Files.write(jobFile.toPath(), "GRIDFILE grid.zip\nLIGANDFILE ligs.mae\nREF_LIGAND_FILE ref.maegz\n"
            .getBytes(StandardCharsets.UTF_8));
        byte[] reference = "reference ligand".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(jobDir, "run.reflig.maegz").toPath(), reference);

        Node n = Host.nodes().get("com.draralin.knime.node.glideliganddocking.GlideLigandDockingNodeFactory")
            .createNode();
        // Specs and port objects are given in in-port order: grids first, then ligands.
        NodeDialogPane pane = n.createDialog(n.getSettings(),
            new PortObjectSpec[]{grids.getDataTableSpec(), spec}, new PortObject[]{grids, ligands});
        AbstractButton read = button(pane.getPanel(), "Read Maestro Settings...");
        assertNotNull(read);
        // invokeLater is used because the click opens the chooser. Calling it through
        // invokeAndWait would block this thread until the chooser closed, and the test could then
        // never reach it.
        SwingUtilities.invokeLater(read::doClick);
        JFileChooser[] open = new JFileChooser[1];
        // Deadline of 20 s for the chooser to appear. Saving is allowed a further 40 s past this
        // same mark.
        long end = System.currentTimeMillis() + 20000;
        while (open[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Windows are scanned on the event thread every 100 ms. A window counts only while it
            // is showing and contains a chooser.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && chooser(w) != null) {
                        open[0] = chooser(w);
                    }
                }
            });
        }
        assertNotNull(open[0], "no file chooser opened");
        // Selecting the file and approving on the event thread closes the chooser as a user's Open
        // button would.
        SwingUtilities.invokeAndWait(() -> {
            open[0].setSelectedFile(jobFile);
            open[0].approveSelection();
        });
        // the chooser's button handler returns and starts the reading thread; saving waits for it to end
        SwingUtilities.invokeAndWait(() -> { });
        // applyDialog throws InvalidSettingsException while the reading thread is still running,
        // so the call is retried every 100 ms until the extended deadline.
        org.knime.core.node.NodeSettings saved = null;
        while (saved == null && System.currentTimeMillis() < end + 40000) {
            try {
                saved = n.applyDialog(pane);
            } catch (InvalidSettingsException stillOpen) {
                Thread.sleep(100);
            }
        }
        assertNotNull(saved, "the settings were not read back");
        // The saved reference must be byte for byte the content of run.reflig.maegz.
        assertArrayEquals(reference, saved.getByteArray("reference_ligand"));
    }
}
