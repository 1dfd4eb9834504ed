package com.draralin.knime.util;

import java.io.IOException;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.ExecutionContext;

/**
 * The rows of a delimited text file, read with the given settings into cells of the given spec.
 * <p>
 * The header line (if the settings say the file has one) is skipped; with row headers the first
 * token of a line is the row key, else rows are keyed "Row0", "Row1", ... An empty token or "?"
 * is a missing cell; a line with fewer tokens than columns is padded with missing cells when the
 * settings support short lines. A token that does not fit its column's type, a line that is too
 * short (short lines not supported) or too long is a {@link FileReaderException}.
 */
public class FileTable implements DataTable {

	private final DataTableSpec m_spec;

	private final FileReaderNodeSettings m_settings;

	private final ExecutionContext m_exec;

	public FileTable(final DataTableSpec spec, final FileReaderNodeSettings settings, final ExecutionContext exec) {
		m_spec = spec;
		m_settings = settings;
		m_exec = exec;
	}

	public DataTableSpec getDataTableSpec() {
		return m_spec;
	}

	/**
	 * Reads the file; a file that cannot be read is a {@link FileReaderException}.
	 */
	public RowIterator iterator() {
		final List<String[]> lines;
		try {
			lines = m_settings.readRows();
		} catch (IOException ex) {
			throw new FileReaderException("Cannot read file '" + m_settings.getDataFileLocation() + "': "
					+ ex.getMessage());
		}
		final int first = m_settings.getFileHasColumnHeaders() ? 1 : 0;
		return new RowIterator() {
			private int m_line = first;

			public boolean hasNext() {
				return m_line < lines.size();
			}

			public DataRow next() {
				if (m_exec != null) {
					m_exec.setProgress((double) m_line / lines.size());
				}
				int rowIndex = m_line - first;
				DataRow row = createRow(lines.get(m_line), rowIndex, m_line + 1);
				m_line++;
				return row;
			}
		};
	}

	private DataRow createRow(final String[] tokens, final int rowIndex, final int lineNumber) {
		int skip = m_settings.getFileHasRowHeaders() ? 1 : 0;
		RowKey key = new RowKey(skip == 1 && tokens.length > 0 ? tokens[0] : "Row" + rowIndex);
		int numCols = m_spec.getNumColumns();
		DataCell[] cells = new DataCell[numCols];
		if (tokens.length - skip > numCols) {
			throw new FileReaderException("Too many data elements (line " + lineNumber + ")",
					new DefaultRow(key, cells(cells)), lineNumber);
		}
		for (int c = 0; c < numCols; c++) {
			if (c + skip >= tokens.length) {
				if (!m_settings.getSupportShortLines()) {
					throw new FileReaderException("Too few data elements (line " + lineNumber + ")",
							new DefaultRow(key, cells(cells)), lineNumber);
				}
				cells[c] = DataType.getMissingCell();
				continue;
			}
			String token = tokens[c + skip];
			DataType type = m_spec.getColumnSpec(c).getType();
			if (token.isEmpty() || token.equals(FileAnalyzer.MISSING_VALUE)) {
				cells[c] = DataType.getMissingCell();
			} else if (type.equals(IntCell.TYPE) || type.equals(DoubleCell.TYPE)) {
				try {
					cells[c] = type.equals(IntCell.TYPE) ? new IntCell(Integer.parseInt(token))
							: new DoubleCell(Double.parseDouble(token));
				} catch (NumberFormatException ex) {
					throw new FileReaderException("Wrong data format in column '" + m_spec.getColumnSpec(c).getName()
							+ "': '" + token + "' is not a number (line " + lineNumber + ")",
							new DefaultRow(key, cells(cells)), lineNumber);
				}
			} else {
				cells[c] = new StringCell(token);
			}
		}
		return new DefaultRow(key, cells);
	}

	/** The cells read so far, the rest missing: the faulty row an error carries. */
	private static DataCell[] cells(final DataCell[] cells) {
		DataCell[] result = cells.clone();
		for (int i = 0; i < result.length; i++) {
			if (result[i] == null) {
				result[i] = DataType.getMissingCell();
			}
		}
		return result;
	}
}
