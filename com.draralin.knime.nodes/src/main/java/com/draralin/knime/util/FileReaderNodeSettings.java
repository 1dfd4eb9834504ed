package com.draralin.knime.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;

/**
 * Settings of a delimited text file read: where the file is, how rows and columns are separated,
 * whether it has a header line and row IDs, and (once {@link FileAnalyzer#analyze} has looked at
 * the file) the names and types of its columns.
 * <p>
 * Tokens: a row ends at any row delimiter; within a row a token ends at any column delimiter
 * pattern (runs of a pattern added with combineMultiple count as one). White space characters are
 * cut from both ends of a token. A token in double quotes keeps its delimiters; a doubled quote
 * inside it stands for one quote.
 * <p>
 * The analysis guesses none of these options: it takes each as set, so the "...UserSet" flags only
 * record that the caller chose the option.
 */
public class FileReaderNodeSettings {

    private URL m_dataFileLocation = null;

    private String m_tableName = null;

    private boolean m_fileHasColumnHeaders = false;

    private boolean m_fileHasColumnHeadersUserSet = false;

    private boolean m_fileHasRowHeaders = false;

    private boolean m_fileHasRowHeadersUserSet = false;

    private boolean m_delimiterUserSet = false;

    private boolean m_whiteSpaceUserSet = false;

    private boolean m_supportShortLines = false;

    /** Row delimiters and whether empty rows they end are skipped. */
    private final List<String> m_rowDelimiters = new ArrayList<>();

    private final List<Boolean> m_skipEmptyRows = new ArrayList<>();

    /** Column delimiter patterns and whether runs of one count as one. */
    private final List<String> m_delimiters = new ArrayList<>();

    private final List<Boolean> m_combineMultiple = new ArrayList<>();

    private final List<String> m_whiteSpaces = new ArrayList<>();

    /** Set by the analysis: the columns found in the file. */
    private String[] m_columnNames = new String[0];

    private DataType[] m_columnTypes = new DataType[0];

    public FileReaderNodeSettings() {
    }

    /**
     * A copy of the given settings (column names and types included).
     */
    public FileReaderNodeSettings(final FileReaderNodeSettings other) {
        m_dataFileLocation = other.m_dataFileLocation;
        m_tableName = other.m_tableName;
        m_fileHasColumnHeaders = other.m_fileHasColumnHeaders;
        m_fileHasColumnHeadersUserSet = other.m_fileHasColumnHeadersUserSet;
        m_fileHasRowHeaders = other.m_fileHasRowHeaders;
        m_fileHasRowHeadersUserSet = other.m_fileHasRowHeadersUserSet;
        m_delimiterUserSet = other.m_delimiterUserSet;
        m_whiteSpaceUserSet = other.m_whiteSpaceUserSet;
        m_supportShortLines = other.m_supportShortLines;
        m_rowDelimiters.addAll(other.m_rowDelimiters);
        m_skipEmptyRows.addAll(other.m_skipEmptyRows);
        m_delimiters.addAll(other.m_delimiters);
        m_combineMultiple.addAll(other.m_combineMultiple);
        m_whiteSpaces.addAll(other.m_whiteSpaces);
        m_columnNames = other.m_columnNames.clone();
        m_columnTypes = other.m_columnTypes.clone();
    }

    /**
     * Sets the file to read and names the table after the file.
     */
    public void setDataFileLocationAndUpdateTableName(final URL location) {
        m_dataFileLocation = location;
        if (location == null) {
            m_tableName = null;
        } else {
            String path = location.getPath();
            m_tableName = path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public URL getDataFileLocation() {
        return m_dataFileLocation;
    }

    public void setTableName(final String tableName) {
        m_tableName = tableName;
    }

    public void setFileHasColumnHeaders(final boolean flag) {
        m_fileHasColumnHeaders = flag;
    }

    public boolean getFileHasColumnHeaders() {
        return m_fileHasColumnHeaders;
    }

    public void setFileHasColumnHeadersUserSet(final boolean flag) {
        m_fileHasColumnHeadersUserSet = flag;
    }

    public void setFileHasRowHeaders(final boolean flag) {
        m_fileHasRowHeaders = flag;
    }

    public boolean getFileHasRowHeaders() {
        return m_fileHasRowHeaders;
    }

    public void setFileHasRowHeadersUserSet(final boolean flag) {
        m_fileHasRowHeadersUserSet = flag;
    }

    public void setDelimiterUserSet(final boolean flag) {
        m_delimiterUserSet = flag;
    }

    public void setWhiteSpaceUserSet(final boolean flag) {
        m_whiteSpaceUserSet = flag;
    }

    public void setSupportShortLines(final boolean flag) {
        m_supportShortLines = flag;
    }

    public boolean getSupportShortLines() {
        return m_supportShortLines;
    }

    /**
     * Removes all row and column delimiters.
     */
    public void removeAllDelimiters() {
        m_rowDelimiters.clear();
        m_skipEmptyRows.clear();
        m_delimiters.clear();
        m_combineMultiple.clear();
    }

    public void addRowDelimiter(final String delimiter, final boolean skipEmptyRows) {
        m_rowDelimiters.add(delimiter);
        m_skipEmptyRows.add(skipEmptyRows);
    }

    /**
     * Adds a column delimiter. Only plain delimiters are supported: the delimiter is neither
     * returned as a token of its own nor kept in the token.
     */
    public void addDelimiterPattern(final String pattern, final boolean combineMultiple, final boolean returnAsToken,
            final boolean includeInToken) {
        if (returnAsToken || includeInToken) {
            throw new IllegalArgumentException("Delimiters returned as or included in tokens are not supported");
        }
        m_delimiters.add(pattern);
        m_combineMultiple.add(combineMultiple);
    }

    public void removeAllWhiteSpaces() {
        m_whiteSpaces.clear();
    }

    public void addWhiteSpaceCharacter(final String whiteSpace) {
        m_whiteSpaces.add(whiteSpace);
    }

    /**
     * Sets the columns of the table (done by the analysis).
     */
    void setColumns(final String[] names, final DataType[] types) {
        m_columnNames = names.clone();
        m_columnTypes = types.clone();
    }

    /**
     * @return the spec of the table read with these settings: the analysed columns, named after
     *         the table name
     */
    public DataTableSpec createDataTableSpec() {
        DataColumnSpec[] specs = new DataColumnSpec[m_columnNames.length];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = new DataColumnSpecCreator(m_columnNames[i], m_columnTypes[i]).createSpec();
        }
        return new DataTableSpec(m_tableName, specs);
    }

    /**
     * Reads the file and splits it into rows of tokens. The header line, if the file has one, is
     * the first row; with row headers, the first token of each row is the row's ID. Empty rows
     * are dropped where their delimiter says so.
     */
    public List<String[]> readRows() throws IOException {
        if (m_dataFileLocation == null) {
            throw new IOException("No file location set");
        }
        String content;
        try (InputStream in = m_dataFileLocation.openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            content = bytes.toString(StandardCharsets.UTF_8);
        }
        List<String[]> rows = new ArrayList<>();
        int pos = 0;
        while (pos < content.length()) {
            int end = content.length();
            int delimIndex = -1;
            for (int d = 0; d < m_rowDelimiters.size(); d++) {
                int at = content.indexOf(m_rowDelimiters.get(d), pos);
                // At the same position the longer delimiter wins ("\r\n" over "\r").
                if (at >= 0 && (at < end || (at == end && delimIndex >= 0
                        && m_rowDelimiters.get(d).length() > m_rowDelimiters.get(delimIndex).length()))) {
                    end = at;
                    delimIndex = d;
                }
            }
            String line = content.substring(pos, end);
            pos = delimIndex < 0 ? content.length() : end + m_rowDelimiters.get(delimIndex).length();
            boolean skipEmpty = delimIndex < 0 || m_skipEmptyRows.get(delimIndex);
            if (line.isEmpty() && skipEmpty) {
                continue;
            }
            rows.add(tokenize(line));
        }
        return rows;
    }

    private String[] tokenize(final String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        int i = 0;
        boolean quoted = false;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    token.append('"');
                    i += 2;
                } else if (c == '"') {
                    quoted = false;
                    i++;
                } else {
                    token.append(c);
                    i++;
                }
                continue;
            }
            if (c == '"' && token.toString().trim().isEmpty()) {
                token.setLength(0);
                quoted = true;
                i++;
                continue;
            }
            int d = delimiterAt(line, i);
            if (d < 0) {
                token.append(c);
                i++;
                continue;
            }
            tokens.add(trimWhiteSpace(token.toString()));
            token.setLength(0);
            String pattern = m_delimiters.get(d);
            i += pattern.length();
            if (m_combineMultiple.get(d)) {
                while (line.startsWith(pattern, i)) {
                    i += pattern.length();
                }
            }
        }
        tokens.add(trimWhiteSpace(token.toString()));
        return tokens.toArray(new String[0]);
    }

    private int delimiterAt(final String line, final int index) {
        for (int d = 0; d < m_delimiters.size(); d++) {
            String pattern = m_delimiters.get(d);
            if (!pattern.isEmpty() && line.startsWith(pattern, index)) {
                return d;
            }
        }
        return -1;
    }

    private String trimWhiteSpace(final String token) {
        int start = 0;
        int end = token.length();
        while (start < end && m_whiteSpaces.contains(String.valueOf(token.charAt(start)))) {
            start++;
        }
        while (end > start && m_whiteSpaces.contains(String.valueOf(token.charAt(end - 1)))) {
            end--;
        }
        return token.substring(start, end);
    }
}
