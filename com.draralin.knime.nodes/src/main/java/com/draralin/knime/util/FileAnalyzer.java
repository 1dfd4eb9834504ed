package com.draralin.knime.util;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataType;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

/**
 * Looks at a delimited text file and finds its columns.
 */
public class FileAnalyzer {

    /** A token that stands for a missing value. */
    public static final String MISSING_VALUE = "?";

    /**
     * Reads the file the settings name and returns a copy of the settings with the file's columns:
     * one column per token of the longest row; names from the header line where there is one
     * (else "Col0", "Col1", ...; repeated names get " (#n)" appended); each column Integer if all
     * its values are integers, else Double if all are numbers, else String. Empty and "?" values
     * do not count; a column without values is String.
     */
    public static FileReaderNodeSettings analyze(final FileReaderNodeSettings settings) throws IOException {
        List<String[]> rows = settings.readRows();
        String[] header = settings.getFileHasColumnHeaders() && !rows.isEmpty() ? rows.remove(0) : new String[0];
        int skip = settings.getFileHasRowHeaders() ? 1 : 0;
        int numCols = Math.max(0, header.length - skip);
        for (String[] row : rows) {
            numCols = Math.max(numCols, row.length - skip);
        }
        String[] names = new String[numCols];
        DataType[] types = new DataType[numCols];
        Set<String> used = new HashSet<>();
        for (int c = 0; c < numCols; c++) {
            String name = c + skip < header.length ? header[c + skip] : "";
            if (name.isEmpty()) {
                name = "Col" + c;
            }
            String unique = name;
            for (int n = 1; !used.add(unique); n++) {
                unique = name + " (#" + n + ")";
            }
            names[c] = unique;
            types[c] = columnType(rows, c + skip);
        }
        FileReaderNodeSettings result = new FileReaderNodeSettings(settings);
        result.setColumns(names, types);
        return result;
    }

    private static DataType columnType(final List<String[]> rows, final int index) {
        boolean allInt = true;
        boolean allDouble = true;
        boolean any = false;
        for (String[] row : rows) {
            if (index >= row.length || row[index].isEmpty() || row[index].equals(MISSING_VALUE)) {
                continue;
            }
            any = true;
            String value = row[index];
            if (allInt) {
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    allInt = false;
                }
            }
            if (!allInt) {
                try {
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    allDouble = false;
                    break;
                }
            }
        }
        if (!any || !allDouble) {
            return StringCell.TYPE;
        }
        return allInt ? IntCell.TYPE : DoubleCell.TYPE;
    }
}
