/*
 * Tests how FileAnalyzer derives a table spec from a delimited file's settings. Column names come
 * from the header, with duplicates renamed and missing ones invented. Types come from the values,
 * a quoted delimiter stays inside its value, a row-ID column is not counted as a column, and short
 * lines are accepted.
 */
package com.draralin.knime.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

/**
 * How a delimited file's columns are found (the CSV and fingerprint readers build their tables on it):
 * names from the header, types from the values, quoted delimiters kept, row IDs and short rows.
 */
class FileAnalyzerTest {

    @TempDir
    Path m_dir;

    /**
     * Writes content to table.csv in the JUnit temp folder. Column headers are always on and row
     * headers follow rowIds. Both \n and \r\n end rows, so mixed line endings parse. There is a
     * single column delimiter, short lines are allowed, and spaces are whitespace, so " -2.5"
     * reads as -2.5.
     */
    private FileReaderNodeSettings settings(final String content, final String delimiter, final boolean rowIds)
        throws Exception {
        File f = m_dir.resolve("table.csv").toFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        FileReaderNodeSettings s = new FileReaderNodeSettings();
        s.setFileHasColumnHeaders(true);
        s.setFileHasRowHeaders(rowIds);
        s.removeAllDelimiters();
        s.addRowDelimiter("\n", true);
        s.addRowDelimiter("\r\n", true);
        s.addDelimiterPattern(delimiter, false, false, false);
        s.setSupportShortLines(true);
        s.addWhiteSpaceCharacter(" ");
        s.setDataFileLocationAndUpdateTableName(f.toURI().toURL());
        return s;
    }

    @Test
    void columnTypesFollowTheValues() throws Exception {
        // The header ends in \r\n and an empty line follows the first data row. Quoted "a,b" stays
        // one value. The last column holds only "" and "?", which is expected to give a string
        // column.
        FileReaderNodeSettings s = settings("id,energy,name,empty\r\n1, -2.5,\"a,b\",\n\n2,3,c,?\n", ",", false);
        DataTableSpec spec = FileAnalyzer.analyze(s).createDataTableSpec();
        // The spec name comes from the file name, set by setDataFileLocationAndUpdateTableName.
        assertEquals("table.csv", spec.getName());
        assertArrayEquals(new String[]{"id", "energy", "name", "empty"}, spec.getColumnNames());
        assertEquals(IntCell.TYPE, spec.getColumnSpec(0).getType());
        assertEquals(DoubleCell.TYPE, spec.getColumnSpec(1).getType());
        assertEquals(StringCell.TYPE, spec.getColumnSpec(2).getType());
        assertEquals(StringCell.TYPE, spec.getColumnSpec(3).getType());
        // Entry 1 of readRows is expected to be the first data row, with the quotes stripped and
        // the trailing empty value kept as "".
        assertArrayEquals(new String[]{"1", "-2.5", "a,b", ""}, s.readRows().get(1));
    }

    @Test
    void rowIdsAreNoColumnAndMissingNamesAreMadeUp() throws Exception {
        // "key" heads the row-ID column, so the columns are x, x and a third unnamed one. The
        // repeated x becomes "x (#1)". Row r1 has a third value, 3, giving the column Col2 (index
        // 2) typed IntCell. Row r2 has one value and passes as a short line.
        FileReaderNodeSettings s = settings("key\tx\tx\nr1\t1\t2\t3\nr2\t4\n", "\t", true);
        DataTableSpec spec = FileAnalyzer.analyze(s).createDataTableSpec();
        assertArrayEquals(new String[]{"x", "x (#1)", "Col2"}, spec.getColumnNames());
        assertEquals(IntCell.TYPE, spec.getColumnSpec(2).getType());
    }
}
