package com.draralin.knime.type.canvasmatrix;

import com.draralin.knime.type.BinaryArrayCell;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * DataCell for a CANVAS matrix. These columns hold the matrix either as a binary byte array in memory or as the path
 * of a binary file on disk.
 *
 */
public class CanvasMatrixCell extends BlobDataCell implements CanvasMatrixValue, StringValue, BinaryArrayCell {
    /**
     * Serializer. This is required for java serialization.
     */
    public static class CanvasMatrixSerializer implements DataCellSerializer<CanvasMatrixCell> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void serialize(final CanvasMatrixCell cell, final DataCellDataOutput output) throws IOException {
            // Write a boolean for if the value is a binary array or a filepath.
            // false == array
            // true == file
            boolean savedAsFile = cell.isSavedAsFile();
            // The flag goes first so deserialize can choose a branch before reading anything else.
            // The order of the fields after it must match deserialize exactly.
            output.writeBoolean(savedAsFile);
            if (!savedAsFile) {
                byte[] data = cell.getByteArray();
                // The length prefix tells deserialize how many bytes follow. For example, a 3-byte
                // matrix is written as the int 3 followed by three bytes.
                output.writeInt(data.length);
                for (int i = 0; i < data.length; i++) {
                    output.writeByte(data[i]);
                }
            } else {
                // writeUTF fails with UTFDataFormatException if the path's modified UTF-8 form is
                // longer than 65535 bytes.
                output.writeUTF(cell.getFileName());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CanvasMatrixCell deserialize(final DataCellDataInput input) throws IOException {
            boolean savedAsFile = input.readBoolean();
            if (savedAsFile) {
                String filepath = input.readUTF();
                // The file must still exist when the cell is read back. Otherwise the constructor
                // throws NullPointerException.
                return new CanvasMatrixCell(filepath);
            } else {
                final int length = input.readInt();
                // A negative length from corrupt input makes this allocation throw
                // NegativeArraySizeException.
                final byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readByte();
                }
                return new CanvasMatrixCell(data);
            }
        }
    } // end Serializer

    /**
     * The data type of this cell.
     */
    public static final DataType TYPE = DataType.getType(CanvasMatrixCell.class);

    private static final long serialVersionUID = 1219382173L;

    /**
     * Never null, because each constructor either checks its argument or assigns an empty array.
     */
    private final byte[] m_byteArray;
    private String m_file = "";
    private boolean m_savedAsFile = false;

    /**
     * Creates a new instance.
     *
     * @param byteArray the byte array to create the matrix with
     */
    public CanvasMatrixCell(final byte[] byteArray) {
        if (byteArray == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }
        m_byteArray = byteArray;
    }

    /**
     * Creates a new instance that refers to a binary file.
     *
     * @param filename the name of the binary file
     */
    public CanvasMatrixCell(final String filename) {
        // The path is only checked for existence here. The file contents are never read into the
        // cell.
        if (new File(filename).exists()) {
            m_file = filename;
            m_savedAsFile = true;
            // In order to save memory we will leave the byte array empty if we are
            // using the file.
            m_byteArray = new byte[0];
        } else {
            throw new NullPointerException("Binary file does not exist.");
        }
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        // The cast assumes the other cell is a CanvasMatrixValue. The byte arrays are compared,
        // and for two CanvasMatrixCells the file names as well.
        if (dc instanceof CanvasMatrixCell) {
            final CanvasMatrixCell other = (CanvasMatrixCell)dc;
            if (m_savedAsFile != other.m_savedAsFile || !m_file.equals(other.m_file)) {
                return false;
            }
        }
        return Arrays.equals(m_byteArray, ((CanvasMatrixValue)dc).getByteArray());
    }

    @Override
    public int hashCode() {
        // Built from the same array and file name as equalsDataCell, so equal cells get equal hash codes.
        return Arrays.hashCode(m_byteArray) * 31 + m_file.hashCode();
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStringValue() {
        // Decodes with the platform default charset. A file-backed cell yields an empty string.
        return new String(m_byteArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getByteArray() {
        // Returns the internal array itself, so a caller that changes it changes this cell.
        return m_byteArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        if (m_savedAsFile) {
            return m_file;
        } else {
            // Null for in-memory cells, even though m_file holds an empty string.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSavedAsFile() {
        return m_savedAsFile;
    }

}
