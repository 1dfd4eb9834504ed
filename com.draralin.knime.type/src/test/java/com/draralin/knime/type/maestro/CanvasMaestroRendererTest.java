/*
 * Tests the Canvas renderer for Maestro cells as it comes from the renderer registry after the
 * host starts. When no 2D picture comes back, painting must draw a label with the molecule's title
 * and atom count. Repainting the same molecule must keep a single entry in the renderer's recency
 * list. Both tests need an X display and skip without one.
 */
package com.draralin.knime.type.maestro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DebugGraphics;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.renderer.DataValueRendererFactory;
import org.knime.core.data.renderer.RendererRegistry;
import org.knime.runner.Host;

/**
 * The Canvas 2D renderer of Maestro cells as the host registers it: without a 2D picture from the Python
 * service it draws the label of the molecule.
 */
class CanvasMaestroRendererTest {

    /**
     * One Maestro structure titled "water" with three atoms, enough for the label's title and atom
     * count.
     */
    private static final String WATER = "{\n  s_m_m2io_version\n  :::\n  2.0.0\n}\n\nf_m_ct {\n  s_m_title\n  :::\n"
        + "  water\n  m_atom[3] {\n    i_m_mmod_type\n    r_m_x_coord\n    r_m_y_coord\n    r_m_z_coord\n"
        + "    i_m_atomic_number\n    :::\n    1 64 0.0 -0.5 0.0 8\n    2 64 1.3 0.25 0.0 1\n"
        + "    3 64 -1.3 0.25 0.0 1\n    :::\n  }\n}\n";

    @Test
    void drawsTheMoleculeLabelWhenNoPictureComes() throws Exception {
        CanvasMaestroRenderer renderer = hostRenderer();
        renderer.getRendererComponent(new MaestroCell(WATER));
        renderer.setSize(300, 200);
        List<String> drawn = new ArrayList<>();
        // DebugGraphics subclass that records each string passed to drawString before drawing it
        // onto an offscreen image.
        Graphics g = new DebugGraphics(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB).createGraphics()) {
            @Override
            public void drawString(final String s, final int x, final int y) {
                drawn.add(s);
                super.drawString(s, x, y);
            }
        };
        renderer.paintComponent(g);
        // The first string drawn is expected to be the label built from s_m_title and the atom
        // count of 3.
        assertEquals("Molecule: water #atoms: 3", drawn.get(0));
    }

    @Test
    void repaintingTheSameMoleculeKeepsOneRecencyEntry() throws Exception {
        CanvasMaestroRenderer renderer = hostRenderer();
        renderer.getRendererComponent(new MaestroCell(WATER));
        renderer.setSize(300, 200);
        Graphics g = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // Fifty paints of the same cell; each would add a recency entry if repeats were not
        // merged.
        for (int i = 0; i < 50; i++) {
            renderer.paintComponent(g);
        }
        // Only one entry may remain, since every paint showed the same molecule.
        assertEquals(1, renderer.allLoadedInRecentOrder.size());
    }

    private static CanvasMaestroRenderer hostRenderer() throws Exception {
        // painting runs through the SWT display (Display.getDefault().syncExec)
        String display = System.getenv("DISPLAY");
        // Without DISPLAY the test is skipped rather than failed.
        assumeTrue(display != null && !display.isEmpty(), "needs an X display (xvfb-run)");
        File d = new File("").getAbsoluteFile();
        // Walks up from the working directory to the first folder containing stubs/draralin/run.
        while (!new File(d, "stubs/draralin/run").isFile()) {
            d = d.getParentFile();
        }
        // A fresh preferences folder holds a prefs file naming the draralin folder and a temp.dir,
        // here the preferences folder itself. The system property is then set unconditionally,
        // unlike in NodeTestSupport.
        File prefs = Files.createTempDirectory("type-test").toFile();
        try (Writer w = new FileWriter(new File(prefs, "com.draralin.knime.prefs"))) {
            w.write("draralin=" + new File(d, "stubs/draralin").getAbsolutePath() + "\ntemp.dir="
                + prefs.getAbsolutePath() + "\n");
        }
        System.setProperty("draralin.knime.preferences", prefs.getAbsolutePath());
        Host.start();

        DataColumnSpec spec = new DataColumnSpecCreator("Structure", MaestroCell.TYPE).createSpec();
        // Picks the registered factory for MaestroValue that is a CanvasMaestroRenderer.Factory;
        // get() throws if none is registered.
        DataValueRendererFactory factory = RendererRegistry.getFactories(MaestroValue.class).stream()
            .filter(f -> f instanceof CanvasMaestroRenderer.Factory).findFirst().get();
        CanvasMaestroRenderer renderer = (CanvasMaestroRenderer)factory.createRenderer(spec);
        // The renderer must accept a Structure column of MaestroCell type before it is used.
        assertTrue(renderer.accepts(spec));
        return renderer;
    }
}
