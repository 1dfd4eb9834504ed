package com.draralin.knime.util;

import org.knime.core.data.DataRow;

/**
 * An Exception for errors while reading files, optionally carrying the faulty row
 * and line number.
 *
 */
public class FileReaderException extends RuntimeException {
	/**
	 * The exception is unchecked, and its constructors are package-private, so only this package
	 * creates it. The message-only form leaves the row null and the line number at -1, meaning no
	 * line is known.
	 */
	private final DataRow m_row;
	private final int m_lineNumber;

	/**
	 * Exception with message.
	 * 
	 * @param msg error message
	 */
	FileReaderException(final String msg) {
		super(msg);
		m_row = null;
		m_lineNumber = -1;
	}

	/**
	 * Exception with message and extra information on where the error comes from.
	 * 
	 * @param msg error message
	 * @param faultyRow the row where the error occurred
	 * @param lineNumber the line number where the error occurred
	 */
	FileReaderException(final String msg, final DataRow faultyRow, final int lineNumber) {
		super(msg);
		m_row = faultyRow;
		m_lineNumber = lineNumber;
	}

	/**
	 * returns the Row object at which this error occurred.
	 * 
	 * @return the row where the error occurred
	 */
	DataRow getErrorRow() {
		return m_row;
	}

	/**
	 * Get the line number at which the error occurred.
	 * 
	 * @return the line number where the error occurred
	 */
	int getErrorLineNumber() {
		return m_lineNumber;
	}
}
