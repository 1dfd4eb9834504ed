/*
 * Builds small grid .zip files in the folder that NodeTestSupport.start returns and runs the multi
 * reader node on them, checking that each grid gives one row. The table is then passed to the
 * writer node, and each written file must be byte-equal to its source zip. The other tests load
 * reader settings that lack the saveGrid flags, save the settings of a grid given by an http URL,
 * and make the writer fail on an output path that is already a folder.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.NodeSettings;

import com.draralin.knime.type.glidegrid.GlideGridValue;

/**
 * The Glide grid reader and writer on .zip grids: the reader gives one row per grid (kept in the cell or
 * referenced, as chosen per grid), the writer writes each grid to a numbered .zip equal to its source.
 */
class GlideGridNodesTest {

    private static final String P = "com.draralin.knime.node.";

    /**
     * The zip is named prefix.zip and holds prefix.grd and prefix_coul2.fld, each filled with its
     * own name. Grids with different prefixes therefore have different bytes, which the byte
     * comparison below depends on.
     */
    private static File grid(final File dir, final String prefix) throws Exception {
        File zip = new File(dir, prefix + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{prefix + ".grd", prefix + "_coul2.fld"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write((name + " grid data").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void writerWritesEachGridTheReaderReads() throws Exception {
        File dir = NodeTestSupport.start();
        File g1 = grid(dir, "site1");
        File g2 = grid(dir, "site2");
        BufferedDataTable table = (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "glidegridmultireader.GlideGridMultiReaderNodeFactory", s -> {
                s.addStringArray("DataURL", g1.toURI().toString(), g2.toURI().toString());
                // saveGrid runs parallel to DataURL: the first grid is kept in its cell and the
                // second only referenced, as the isSaved check on row 0 expects.
                s.addBooleanArray("saveGrid", true, false);
            }))[0];
        List<DataRow> rows = NodeTestSupport.rows(table);
        assertEquals(2, rows.size());
        assertTrue(((GlideGridValue)rows.get(0).getCell(0)).isSaved());
        // The grid prefix is the zip's file name without ".zip".
        assertEquals("site2", ((GlideGridValue)rows.get(1).getCell(0)).getGridPrefix());

        File out = new File(dir, "out");
        out.mkdir();
        NodeTestSupport.run(NodeTestSupport.node(P + "glidegridwriter.GlideGridWriterNodeFactory", s -> {
            s.addString("column_name", table.getDataTableSpec().getColumnSpec(0).getName());
            // Only one output name is given; the test then expects exactly two files in the out
            // folder, one per row.
            s.addString("output_file_name", new File(out, "grid.zip").getAbsolutePath());
        }), table);

        File[] written = out.listFiles();
        // listFiles returns no fixed order, so the files are sorted to pair written[0] with site1
        // and written[1] with site2.
        Arrays.sort(written);
        assertEquals(2, written.length, Arrays.toString(written));
        assertArrayEquals(Files.readAllBytes(g1.toPath()), Files.readAllBytes(written[0].toPath()));
        assertArrayEquals(Files.readAllBytes(g2.toPath()), Files.readAllBytes(written[1].toPath()));
    }

    @Test
    void readerLoadsSettingsSavedWithoutSaveFlags() throws Exception {
        File dir = NodeTestSupport.start();
        File g1 = grid(dir, "site1");
        // The configurator adds nothing. The settings loaded next hold only DataURL, like settings
        // stored without the saveGrid array, and the grid must then come out not saved.
        Node n = NodeTestSupport.node(P + "glidegridmultireader.GlideGridMultiReaderNodeFactory", s -> { });
        NodeSettings s = new NodeSettings("model");
        s.addStringArray("DataURL", g1.toURI().toString());
        n.loadSettings(s);
        List<DataRow> rows = NodeTestSupport.rows(NodeTestSupport.run(n)[0]);
        assertEquals(1, rows.size());
        assertFalse(((GlideGridValue)rows.get(0).getCell(0)).isSaved());
    }

    @Test
    void readerSavesSettingsOfARemoteGrid() throws Exception {
        NodeTestSupport.start();
        Node n = NodeTestSupport.node(P + "glidegridmultireader.GlideGridMultiReaderNodeFactory", s -> {
            // The node is never run, so the URL is not fetched; only the settings derived from it
            // are checked.
            s.addStringArray("DataURL", "http://127.0.0.1/grids/site1.zip");
            s.addBooleanArray("saveGrid", false);
        });
        NodeSettings saved = n.getSettings();
        assertArrayEquals(new String[]{"/grids"}, saved.getStringArray("gridLocation"));
        assertArrayEquals(new String[]{"site1"}, saved.getStringArray("gridPrefix"));
    }

    @Test
    void writerFailsWhenAGridCannotBeWritten() throws Exception {
        File dir = NodeTestSupport.start();
        File g = grid(dir, "site");
        BufferedDataTable table = (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "glidegridmultireader.GlideGridMultiReaderNodeFactory", s -> {
                s.addStringArray("DataURL", g.toURI().toString());
                s.addBooleanArray("saveGrid", false);
            }))[0];
        // A folder already holds the output name, so the grid cannot be written over it.
        File taken = new File(dir, "taken.zip");
        // The file inside makes taken.zip a non-empty folder, which cannot be replaced by a file.
        new File(taken, "kept").mkdirs();
        assertThrows(IOException.class, () -> NodeTestSupport.run(NodeTestSupport.node(
            P + "glidegridwriter.GlideGridWriterNodeFactory", s -> {
                s.addString("column_name", table.getDataTableSpec().getColumnSpec(0).getName());
                s.addString("output_file_name", taken.getAbsolutePath());
                // Overwriting is allowed, so the IOException must come from the folder in the way
                // and not from a refusal to overwrite.
                s.addBoolean("overwrite_ok", true);
            }), table));
    }
}
