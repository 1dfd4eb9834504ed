/*
 * Reads the two.phypo resource with the hypothesis reader node and checks its two hypothesis
 * names. The table is then written with the writer node into an out folder, and one written file
 * is decompressed and read back into a single row. A second test replaces the first row's cell
 * with a missing cell and checks that the writer still writes the remaining hypothesis.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataType;
import org.knime.core.node.BufferedDataTable;

import com.draralin.knime.type.hypothesis.HypothesisValue;

/**
 * The hypothesis reader and writer: a file is read into one row per hypothesis (its hypothesis entry and
 * the entries after it), and each is written back, gzipped, as &lt;HypoID&gt;.phypo.
 */
class HypothesisNodesTest {

    private static final String P = "com.draralin.knime.node.";

    /**
     * Runs the reader node on a single file URL and returns its first output table.
     */
    private static BufferedDataTable read(final File file) throws Exception {
        return (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "hypothesisreader.HypothesisReaderNodeFactory",
            s -> s.addStringArray("DataURL", file.toURI().toString())))[0];
    }

    @Test
    void writerWritesEachHypothesisTheReaderReads() throws Exception {
        File dir = NodeTestSupport.start();
        // As the asserts below expect, two.phypo holds the hypotheses AHR_1 and DRR_2, in that
        // order.
        BufferedDataTable table = read(NodeTestSupport.resource(dir, "two.phypo"));
        List<DataRow> rows = NodeTestSupport.rows(table);
        assertEquals(2, rows.size());
        assertEquals("AHR_1", ((HypothesisValue)rows.get(0).getCell(0)).getName());
        assertEquals("DRR_2", ((HypothesisValue)rows.get(1).getCell(0)).getName());

        File out = new File(dir, "out");
        out.mkdir();
        NodeTestSupport.run(NodeTestSupport.node(P + "hypothesiswriter.HypothesisWriterNodeFactory", s -> {
            s.addString("column_name", table.getDataTableSpec().getColumnSpec(0).getName());
            s.addString("dest_directory", out.getAbsolutePath());
        }), table);

        assertTrue(new File(out, "DRR_2.phypo").isFile());
        String written;
        // The written file is gzip compressed, so it is unzipped and decoded as UTF-8 before its
        // text is checked.
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(out, "AHR_1.phypo")))) {
            written = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // AHR_1's file must hold its own entries (the ligandA text) and nothing of DRR_2, so each
        // file carries one hypothesis only.
        assertTrue(written.contains("ligandA") && !written.contains("DRR_2"), written);
        // Reading the written file again must give one row with the same name, closing the round
        // trip.
        List<DataRow> again = NodeTestSupport.rows(read(new File(out, "AHR_1.phypo")));
        assertEquals(1, again.size());
        assertEquals("AHR_1", ((HypothesisValue)again.get(0).getCell(0)).getName());
    }

    @Test
    void writerSkipsAMissingHypothesis() throws Exception {
        File dir = NodeTestSupport.start();
        BufferedDataTable table = read(NodeTestSupport.resource(dir, "two.phypo"));
        // Same spec as the read table: row 0 holds a missing cell, and row 1 holds DRR_2's cell
        // taken from the read table.
        BufferedDataTable withMissing = NodeTestSupport.table(table.getDataTableSpec(),
            new DataCell[]{DataType.getMissingCell()}, new DataCell[]{NodeTestSupport.rows(table).get(1).getCell(0)});
        File out = new File(dir, "out");
        out.mkdir();
        NodeTestSupport.run(NodeTestSupport.node(P + "hypothesiswriter.HypothesisWriterNodeFactory", s -> {
            s.addString("column_name", table.getDataTableSpec().getColumnSpec(0).getName());
            s.addString("dest_directory", out.getAbsolutePath());
        }), withMissing);
        // The writer must go past the missing row and still write DRR_2's file.
        assertTrue(new File(out, "DRR_2.phypo").isFile());
    }
}
