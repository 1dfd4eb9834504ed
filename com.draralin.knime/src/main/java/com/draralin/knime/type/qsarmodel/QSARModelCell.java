package com.draralin.knime.type.qsarmodel;

import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchrodFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * {@link DataCell} implementation of {@link QSARModelValue}
 */
public class QSARModelCell extends BlobDataCell implements QSARModelValue, BinaryArrayCell{
    
    /**
     * Serializer.
     */
    public static class QSARModelSerializer implements DataCellSerializer<QSARModelCell> {
        /**
         * {@inheritDoc}
         */
        @Override
        public void serialize(final QSARModelCell cell, final DataCellDataOutput output)
            throws IOException {
            // The flag written first records where the model lives: false means the bytes follow
            // inline, true means only a URL string follows. deserialize must read the same fields
            // in the same order.
            boolean savedAsFile = !cell.isSaved();
            output.writeBoolean(savedAsFile);
            if (!savedAsFile) {
                byte[] data = cell.getByteArray();
                // The length prefix lets deserialize size its array before reading, e.g. 1024 is
                // written before 1024 single bytes.
                output.writeInt(data.length);
                for (int i = 0; i < data.length; i++) {
                    output.writeByte(data[i]);
                }
            }
            else {
                // writeUTF limits the encoded string to 65535 bytes, so a longer URL cannot be
                // serialized.
                output.writeUTF(cell.getFile().toString());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QSARModelCell deserialize(final DataCellDataInput input) throws IOException {
            boolean savedAsFile = input.readBoolean();
            if (savedAsFile) {
                String filepath = input.readUTF();
                // This is always false here, so the restored cell again refers to the file in
                // place rather than reading it into memory.
                boolean saved = !savedAsFile;
                return new QSARModelCell(new URL(filepath), saved);
            }
            else {
                int length = input.readInt();
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readByte();
                }       
                return new QSARModelCell(data);
            }
        }
    }    
    
    /** Convenience access member. */
    public static final DataType TYPE = DataType.getType(QSARModelCell.class);

    /**
     * Serial version UID because {@link QSARModelCell} implements
     * {@link java.io.Serializable} through {@link DataCell}.
     */
    private static final long serialVersionUID = -5198120256953412429L;

    /**
     * Exactly one source is set. m_byteArray is set when m_saved is true, and m_file when it is
     * false. The byte-array constructor keeps the defaults of a saved cell with no file.
     */
    private byte[] m_byteArray;
    private URL m_file = null;
    private boolean m_saved = true;
    
    /**
     * Constructor
     * It is up to the creator to ensure data is appropriately tracked with
     * regard to size.
     *
     * @param byteArray to be stored with the cell (shared, no array copy made)
     */
    public QSARModelCell(final byte[] byteArray) {
        if (byteArray == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }
        m_byteArray = byteArray;
    }
    
    /**
     * Constructor
     * It is up to the creator to ensure data is appropriately tracked with
     * regard to size.
     *
     * @param qmodFile location of qmod file
     * @param save if true, copy file to file store; otherwise, access file in place
     */
    public QSARModelCell(final URL qmodFile, final boolean save) {
        init(qmodFile, save);
    }  
    
    private void init(final URL qmodFile, final boolean save) {
        // This reads the whole file into memory. A missing file raises NullPointerException, not
        // IOException.
        if (save == true) {
            if (SchrodFileUtils.urlExists(qmodFile)) {
                m_byteArray = MAEFileUtils.readBinaryFileIntoArray(qmodFile);
            }
            else {
                throw new NullPointerException("File does not exist:" + qmodFile.toString());
            }
        }
        else {
            m_file = qmodFile;
            m_saved = false;
        }        
    }
    
    /**
     * @param otherCell the reference to compare this cell to in terms of content
     * @return true if the cell's contents are the same
     * @throws NullPointerException if otherCell argument is null
     * @see DataCell#equalsDataCell(DataCell)
     */
    protected boolean equalsDataCell(final DataCell otherCell) {
        // The cast assumes otherCell is a QSARModelValue. A cell stored as bytes never equals one
        // stored as a file.
        return QSARModelValue.equalContent(this, (QSARModelValue) otherCell);
    }
    
    /**
     * Checks whether this value and the argument value are equal in content. This
     * can only be checked if both values have the same type.
     *
     * @param otherValue to be compared for equality.
     * @return true if the content is equal.
     */
    protected boolean equalContent(final DataValue otherValue) {
        return QSARModelValue.equalContent(this, (QSARModelValue) otherValue);
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return QSARModelValue.hashCode(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String ret = "";
        if (m_saved) {
            // For a saved cell this gives the array's type and identity hash, not its content.
            ret = m_byteArray.toString();
        }
        else {
            ret = m_file.toString();
        }
        return ret;
    }
    
    @Override
    public byte[] getByteArray() {
        // This returns the stored array itself, and null when the cell refers to a file.
        return m_byteArray;
    }
    
    @Override
    public URL getFile() {
        return m_file;
    }
    
    
    @Override
    public boolean isSaved() {
        return m_saved;
    }

    @Override
    public Optional<String> getModelName() {
        // read the name of the model from the first directory in the zip file
        if (m_byteArray == null) {
            return Optional.empty();
        }
        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(m_byteArray));
        String firstEntry;
        try {
            ZipEntry entry = zipStream.getNextEntry();
            // An empty archive has no entry and so yields no name.
            if (entry == null) {
                return Optional.empty();
            }
            firstEntry = entry.getName();
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return Optional.empty();
        }
        // Keeps the text before the first slash and then before the first dot, e.g.
        // "solubility.v2/model.json" gives "solubility".
        String modelName = firstEntry.split("/")[0].split("\\.")[0];
        return Optional.of(modelName);
    }

    
    @Override
    public Optional<File> write(File destLocation) {
        File retFile = null;
        // Saved bytes are written as the model name plus ".qzip". Without a readable name nothing
        // is written and the result is empty.
        if (m_saved) {
            Optional<String> modelName = getModelName();
            if (modelName.isPresent()) {
                File destFile = new File(destLocation, modelName.get() + ".qzip");
                try {
                    MAEFileUtils.writeBinaryArrayToFile(destFile, m_byteArray);
                    retFile = destFile;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            try {
                // A file-backed cell is copied under its own file name. The URL must convert to a
                // URI with a file path.
                File srcFile = new File(m_file.toURI().getPath());
                File destFile = new File(destLocation, srcFile.getName());
                if (SchrodFileUtils.copyPath(srcFile, destFile)) {
                    retFile = destFile;
                }
            }
            catch (IOException | URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
        
        // Failures are only printed, and the caller sees them as an empty result.
        return Optional.ofNullable(retFile);
    }
}
