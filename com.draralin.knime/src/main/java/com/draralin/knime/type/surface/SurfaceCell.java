/*
 * Holds surface data in a KNIME blob cell, either as raw bytes kept in memory or as a URL that
 * points to a file, and a boolean flag records which form is in use. The nested serializer writes
 * that flag first and then either a length-prefixed byte run or the URL text; deserialize reads
 * them back in the same order and calls the matching constructor. Equality and hashing go through
 * the static helpers on SurfaceValue, so file-backed cells compare by URL and byte-backed cells by
 * content.
 */
package com.draralin.knime.type.surface;

import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.util.MAEFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.container.BlobDataCell;

public class SurfaceCell extends BlobDataCell implements SurfaceValue, BinaryArrayCell {

	private static final long serialVersionUID = 1219382174L;

	public static final DataType TYPE = DataType.getType(SurfaceCell.class);
	
	public static class SurfaceSerializer implements DataCellSerializer<SurfaceCell> {

		@Override
		public void serialize(SurfaceCell cell, DataCellDataOutput output) throws IOException {
			boolean savedAsFile = cell.isSavedAsFile();
			// The flag must be written before the payload, because deserialize reads it first to
			// choose which of the two layouts follows.
			output.writeBoolean(savedAsFile);
			if (!savedAsFile) {
				byte[] data = cell.getByteArray();
				// The length prefix lets deserialize size its array before reading; a 3-byte
				// surface is written as the int 3 followed by 3 single bytes.
				output.writeInt(data.length);
				for (int i = 0; i < data.length; i++) {
					output.writeByte(data[i]);
				}
			} else {
				// Only the URL's text form is stored, so a file-backed cell carries no surface
				// bytes in the stream.
				output.writeUTF(cell.getFile().toString());
			}
		}

		@Override
		public SurfaceCell deserialize(DataCellDataInput input) throws IOException {
			boolean savedAsFile = input.readBoolean();
			if (savedAsFile) {
				String filepath = input.readUTF();
				// The one-argument URL constructor sets the file flag, so the restored cell is
				// file-backed again, matching what was written.
				return new SurfaceCell(new URL(filepath));
			} else {
				int length = input.readInt();
				byte[] data = new byte[length];
				for (int i = 0; i < length; i++)
					data[i] = input.readByte();
				// This constructor leaves m_file null and m_savedAsFile false.
				return new SurfaceCell(data);
			}
		}
	}
	
	/** The cellValue which is stored for the actual data */
	private byte[] m_byteArray;
	/**
	 * These defaults are what byte-array cells keep: no URL and a flag reporting in-memory data.
	 */
	private URL m_file = null;
	private boolean m_savedAsFile = false;
	
	public SurfaceCell(byte[] byteArray) {
		if (byteArray == null) {
			throw new NullPointerException("Byte array value can't be null.");
		}

		m_byteArray = byteArray;
	}
	
	public SurfaceCell(URL surfaceFile) {
		// With no flag given, the cell keeps only the URL and reads nothing.
		init(surfaceFile, true);
	}
	
	public SurfaceCell(URL surfaceFile, boolean saveAsFile) {
		init(surfaceFile, saveAsFile);
	}
	
	/**
	 * When saveAsFile is false, the file is read into memory at once and the URL is not kept; when
	 * true, only the URL is stored and m_byteArray stays null.
	 */
	private void init(URL surfaceFile, boolean saveAsFile) {
		if (!saveAsFile) {
			if (!MAEFileUtils.isURLExist(surfaceFile)) {
				// A missing file stops construction here, before any read is attempted.
				throw new NullPointerException("File does not exist:" + surfaceFile.toString());
			}
			m_byteArray = MAEFileUtils.readBinaryFileIntoArray(surfaceFile);
		} else {
			m_file = surfaceFile;
			m_savedAsFile = true;
		}
	}
	
	@Override
	protected boolean equalsDataCell(DataCell otherCell) {
		return SurfaceValue.equalContent(this, (SurfaceValue) otherCell);
	}

	@Override
	protected boolean equalContent(DataValue otherValue) {
		return SurfaceValue.equalContent(this, (SurfaceValue) otherValue);
	}

	@Override
	public int hashCode() {
		return SurfaceValue.hashCode(this);
	}

	
	@Override
    public String toString() {
		String ret = "";
		// File-backed cells show their URL, since they hold no byte array.
		if (m_savedAsFile)
			ret = m_file.toString();
		else
			ret = m_byteArray.toString();
        return ret;
    }
	
	@Override
    public byte[] getByteArray() {
        return m_byteArray;
    }
	
	@Override
	public URL getFile() {
		return m_file;
	}
	
	@Override
	public boolean isSavedAsFile() {
		return m_savedAsFile;
	}
	
	@Override
    public void write(File destFile) {
        // Only byte-backed cells write anything; file-backed cells leave destFile untouched, and
        // any exception from writing is printed rather than thrown.
        if (!m_savedAsFile) {
            try {
				MAEFileUtils.writeBinaryArrayToFile(destFile, m_byteArray);
			} catch (Exception e) {
				e.printStackTrace();
			}        	
        }
    }
}
