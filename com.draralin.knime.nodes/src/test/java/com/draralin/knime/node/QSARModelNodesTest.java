/*
 * Round-trips a .qzip model archive through the reader and writer nodes. A zip whose only entry
 * sits under the folder solubility.v2 is read into a one-row table. The writer, run on that table,
 * must produce solubility.qzip with bytes identical to the input.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;

import com.draralin.knime.type.qsarmodel.QSARModelValue;

/**
 * The QSAR model reader and writer: a .qzip model is read into one cell and written back as
 * &lt;model name&gt;.qzip, the name being the top folder of the archive.
 */
class QSARModelNodesTest {

    /**
     * Prefix joined to the subpackage and factory class names handed to node().
     */
    private static final String P = "com.draralin.knime.node.";

    @Test
    void writerWritesTheModelTheReaderReads() throws Exception {
        File dir = NodeTestSupport.start();
        File model = new File(dir, "downloaded.qzip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(model))) {
            // The top folder is solubility.v2, yet the expected model name is solubility, so the
            // part after the dot is not part of the name.
            out.putNextEntry(new ZipEntry("solubility.v2/model.json"));
            out.write("{\"kind\": \"regression\"}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The reader gets the archive as a file: URI string under the key filename, and output
        // port 0 is its table.
        BufferedDataTable table = (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(
            P + "singlefilereader.QSARReaderFactory", s -> s.addString("filename", model.toURI().toString())))[0];
        List<DataRow> rows = NodeTestSupport.rows(table);
        assertEquals(1, rows.size());
        assertEquals("solubility", ((QSARModelValue)rows.get(0).getCell(0)).getModelName().get());

        File out = new File(dir, "models");
        out.mkdir();
        NodeTestSupport.run(NodeTestSupport.node(P + "qsarmodelwriter.QSARModelWriterNodeFactory",
            s -> s.addString("dest_directory", out.getAbsolutePath())), table);

        // The output must match the input archive byte for byte, and its name comes from the model
        // name rather than from downloaded.qzip.
        assertArrayEquals(Files.readAllBytes(model.toPath()),
            Files.readAllBytes(new File(out, "solubility.qzip").toPath()));
    }
}
