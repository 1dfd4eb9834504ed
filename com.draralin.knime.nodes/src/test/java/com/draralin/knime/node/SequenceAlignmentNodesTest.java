/*
 * Runs the sequence and the alignment reader/writer pairs through the same scenarios with
 * parameterized tests. A two-block .mae file gives two rows and survives a write and reread. A
 * one-row table written with one file per row lands in a file suffixed _1, for both .mae and
 * .fasta output. A file name without a dot still reads, and saved dialog options survive building
 * and applying the dialog. startHost calls NodeTestSupport.start once before any test, and tests
 * that need a directory take it from their own start call.
 */
package com.draralin.knime.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The sequence and alignment readers and writers on Maestro files: the reader gives one row per block,
 * the writer writes the column to a file the reader reads back the same.
 */
class SequenceAlignmentNodesTest {

    /**
     * Prefix joined to the subpackage and factory class names given in the CSV rows.
     */
    private static final String P = "com.draralin.knime.node.";

    @BeforeAll
    static void startHost() throws Exception {
        NodeTestSupport.start();
    }

    /**
     * Sets the file's URI under both DataURL and filename, so the helper can feed either reader
     * factory. Output port 0 is the reader's table.
     */
    private static BufferedDataTable read(final String reader, final File file) throws Exception {
        return (BufferedDataTable)NodeTestSupport.run(NodeTestSupport.node(reader, s -> {
            s.addString("DataURL", file.toURI().toString());
            s.addString("filename", file.toURI().toString());
        }))[0];
    }

    @Test
    void multiSeqViewerDialogKeepsTheSavedForEachRowOffBesideAPdbColumn() throws Exception {
        // The saved settings turn for_each_row off, and the spec built next has a column named Pdb
        // beside the sequence column.
        Node n = NodeTestSupport.node(P + "multiseqviewer.MultiSeqViewerNodeFactory", s -> {
            s.addString("column_name", "seq");
            s.addBoolean("for_each_row", false);
        });
        DataTableSpec spec = new DataTableSpec(new String[]{"Pdb", "seq"}, new DataType[]{StringCell.TYPE, StringCell.TYPE});
        // Building the dialog on a spec with a Pdb column must not overwrite the saved false,
        // which applyDialog then returns in the settings it produces.
        NodeDialogPane pane = n.createDialog(n.getSettings(), new PortObjectSpec[]{spec}, null);

        assertFalse(n.applyDialog(pane).getBoolean("for_each_row"));
    }

    /**
     * Each row gives the reader, the writer, the input file and the expected column name. It also
     * gives text found in the first row's cell, and text in the second row's cell that must not
     * appear in the first.
     */
    @ParameterizedTest
    @CsvSource({"seqreader.SequenceReaderNodeFactory,seqwriter.SequenceWriterNodeFactory,two_seq.mae,Sequence,ALA,LYS",
        "alignreader.AlignmentReaderNodeFactory,alignwriter.AlignmentWriterNodeFactory,two_align.mae,Alignment,AG-S,M-"})
    void writerWritesWhatTheReaderReadsBack(final String reader, final String writer, final String file,
        final String column, final String inFirst, final String inSecond) throws Exception {
        File dir = NodeTestSupport.start();
        BufferedDataTable table = read(P + reader, NodeTestSupport.resource(dir, file));
        List<DataRow> rows = NodeTestSupport.rows(table);
        assertEquals(2, rows.size());
        assertEquals(column, table.getDataTableSpec().getColumnSpec(0).getName());
        String first = ((StringValue)rows.get(0).getCell(0)).getStringValue();
        String second = ((StringValue)rows.get(1).getCell(0)).getStringValue();
        // The first cell must hold its own marker and not the second's, which shows the two blocks
        // were not merged into one cell. The assertion message is the cell text.
        assertTrue(first.contains(inFirst) && !first.contains(inSecond), first);
        assertTrue(second.contains(inSecond), second);

        File out = new File(dir, "out.mae");
        NodeTestSupport.run(NodeTestSupport.node(P + writer, s -> {
            s.addString("column_name", column);
            s.addString("output_file_name", out.getAbsolutePath());
        }), table);

        List<DataRow> again = NodeTestSupport.rows(read(P + reader, out));
        assertEquals(2, again.size());
        // Only the second row is compared, trimmed, so leading or trailing whitespace the writer
        // adds or drops does not fail the test.
        assertEquals(second.trim(), ((StringValue)again.get(1).getCell(0)).getStringValue().trim());
    }

    /**
     * Every reader/writer pair runs with both a .mae and a .fasta output name, reading the one-row
     * one.fasta as input.
     */
    @ParameterizedTest
    @CsvSource({"seqreader.SequenceReaderNodeFactory,seqwriter.SequenceWriterNodeFactory,Sequence,.mae",
        "seqreader.SequenceReaderNodeFactory,seqwriter.SequenceWriterNodeFactory,Sequence,.fasta",
        "alignreader.AlignmentReaderNodeFactory,alignwriter.AlignmentWriterNodeFactory,Alignment,.mae",
        "alignreader.AlignmentReaderNodeFactory,alignwriter.AlignmentWriterNodeFactory,Alignment,.fasta"})
    void oneFilePerRowWritesTheOneRow(final String reader, final String writer, final String column,
        final String ext) throws Exception {
        File dir = NodeTestSupport.start();
        BufferedDataTable table = read(P + reader, NodeTestSupport.resource(dir, "one.fasta"));
        assertEquals(1, table.getRowCount());
        NodeTestSupport.run(NodeTestSupport.node(P + writer, s -> {
            s.addString("column_name", column);
            s.addString("output_file_name", new File(dir, "out" + ext).getAbsolutePath());
            // With write_to_multiple_files on, the writer inserts _1 before the extension: out.mae
            // becomes out_1.mae, which is the file read back below.
            s.addBoolean("write_to_multiple_files", true);
        }), table);

        List<DataRow> again = NodeTestSupport.rows(read(P + reader, new File(dir, "out_1" + ext)));
        assertEquals(1, again.size());
        String text = ((StringValue)again.get(0).getCell(0)).getStringValue();
        // The text alpha from the one.fasta record must still be in the cell after the write and
        // reread.
        assertTrue(text.contains("alpha"), text);
    }

    /**
     * Both readers must read a two-block file renamed to blocks, a name with no extension, and
     * still give two rows.
     */
    @ParameterizedTest
    @CsvSource({"seqreader.SequenceReaderNodeFactory,two_seq.mae", "alignreader.AlignmentReaderNodeFactory,two_align.mae"})
    void readerReadsAFileNameWithoutDot(final String reader, final String file) throws Exception {
        File dir = NodeTestSupport.start();
        File noDot = new File(dir, "blocks");
        // renameTo reports failure by returning false rather than throwing, so its result is
        // asserted before the read.
        assertTrue(NodeTestSupport.resource(dir, file).renameTo(noDot));
        assertEquals(2, read(P + reader, noDot).getRowCount());
    }

    /** The reader dialog shows the saved "load all in one cell" option, so OK keeps it. */
    @Test
    void sequenceReaderDialogKeepsLoadIntoOneCell() throws Exception {
        // load_into_one_cell is saved true, and applyDialog must return it unchanged after the
        // dialog is built from these settings.
        File file = NodeTestSupport.resource(NodeTestSupport.start(), "two_seq.mae");
        Node n = NodeTestSupport.node(P + "seqreader.SequenceReaderNodeFactory", s -> {
            s.addString("DataURL", file.toURI().toString());
            s.addString("filename", file.toURI().toString());
            s.addBoolean("load_into_one_cell", true);
        });
        NodeDialogPane pane = n.createDialog(n.getSettings(), new PortObjectSpec[0], null);

        assertTrue(n.applyDialog(pane).getBoolean("load_into_one_cell"));
    }

    /**
     * Start 1 with total 3 asks for more rows than the one-row table holds. The writer must write
     * row 1 and stop without making files for the absent rows 2 and 3.
     */
    @ParameterizedTest
    @CsvSource({"seqreader.SequenceReaderNodeFactory,seqwriter.SequenceWriterNodeFactory,Sequence",
        "alignreader.AlignmentReaderNodeFactory,alignwriter.AlignmentWriterNodeFactory,Alignment"})
    void writerConvertsOnlyTheRowsLeftWhenTheTotalIsLarger(final String reader, final String writer,
        final String column) throws Exception {
        File dir = NodeTestSupport.start();
        BufferedDataTable table = read(P + reader, NodeTestSupport.resource(dir, "one.fasta"));
        assertEquals(1, table.getRowCount());
        NodeTestSupport.run(NodeTestSupport.node(P + writer, s -> {
            s.addString("column_name", column);
            s.addString("output_file_name", new File(dir, "out.fasta").getAbsolutePath());
            s.addBoolean("write_to_multiple_files", true);
            s.addBoolean("write_all", false);
            s.addBoolean("write_to_end", false);
            s.addString("write_start", "1");
            s.addString("write_total", "3");
        }), table);

        // out_1.fasta exists and out_2.fasta does not, so the run ended at the last real row.
        assertTrue(new File(dir, "out_1.fasta").isFile());
        assertFalse(new File(dir, "out_2.fasta").exists());
    }
}
