/*
 * Stores text in a blob cell, built either from a file's content or from a given string; both
 * constructors pass the text through SStringUtils.unescapeNewlines before keeping it. The cell is
 * also a StringValue, so string-based nodes can read it. The serializer writes the stored string
 * with writeUTF and rebuilds the cell through the String constructor. Equality and hashing
 * delegate to TextFileValue and use the stored text.
 */
package com.draralin.knime.type.textfile;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

public class TextFileCell extends BlobDataCell implements TextFileValue, StringValue {
	
	public static final DataType TYPE = DataType.getType(TextFileCell.class);
	
	public static final class TextFileSerializer implements DataCellSerializer<TextFileCell> {

		@Override
		public void serialize(final TextFileCell cell, final DataCellDataOutput output)
				throws IOException {
			// DataOutput.writeUTF limits the encoded string to 65535 bytes of modified UTF-8.
			output.writeUTF(cell.getStringValue());
		}

		@Override
		public TextFileCell deserialize(final DataCellDataInput input) throws IOException {
			String s = input.readUTF();
			return new TextFileCell(s);
		}
	}

	private final String m_string;
	
	public TextFileCell(final File filepath) throws FileNotFoundException {
		if (filepath == null) {
			throw new NullPointerException("Filepath can't be null.");
		}
		// Checking existence first gives a FileNotFoundException that names the absolute path,
		// before any read.
		if (!filepath.exists()) {
			throw new FileNotFoundException("File does not exist:" + filepath.getAbsolutePath());
		}
		this.m_string = SStringUtils.unescapeNewlines(MAEFileUtils.readFileIntoString(filepath));
	}
	
	public TextFileCell(final String text) {
		if (text == null) {
			throw new NullPointerException("Text can't be null.");
		}
		this.m_string = SStringUtils.unescapeNewlines(text);
	}

	@Override
	public String getStringValue() {
		// Both accessors return toString, so the string and text views of the cell always agree.
		return toString();
	}

	@Override
	public String getTextFileValue() {
		return toString();
	}

	@Override
	public String toString() {
		return this.m_string;
	}

	@Override
	protected boolean equalsDataCell(final DataCell otherCell) {
		// Equality is decided by comparing the stored text, not file paths.
		return TextFileValue.equalContent(this, (TextFileValue) otherCell);
	}

	@Override
	protected boolean equalContent(final DataValue otherValue) {
		return TextFileValue.equalContent(this, (TextFileValue) otherValue);
	}

	@Override
	public int hashCode() {
		return TextFileValue.hashCode(this);
	}
}
