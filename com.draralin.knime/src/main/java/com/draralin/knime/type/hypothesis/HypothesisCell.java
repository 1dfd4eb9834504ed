package com.draralin.knime.type.hypothesis;

import com.draralin.knime.type.BinaryArrayCell;
import com.draralin.knime.util.MAEFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * Cell holding hypothesis data. This cell can be saved as a ByteArray in a DataCell or as a file. Currently, the data
 * is saved as a .phypo file.
 * 
 */
public class HypothesisCell extends BlobDataCell implements HypothesisValue, BinaryArrayCell {

    private static final long serialVersionUID = -7858131555244139905L;

    /**
     * Serializer class to write or read {@link HypothesisCell}.
     * 
     */
    @SuppressWarnings("hiding")
    public static class HypothesisSerializer implements DataCellSerializer<HypothesisCell> {

        /**
         * Writes the name, then the storage flag, then either a length-prefixed byte array or the
         * file URL as text. deserialize reads the same fields in the same order, so any change
         * here must be mirrored there.
         */
        @Override
        public void serialize(final HypothesisCell cell, final DataCellDataOutput output) throws IOException {

            output.writeUTF(cell.getName() == null ? "" : cell.getName());
            boolean savedAsFile = cell.isSavedAsFile();
            output.writeBoolean(savedAsFile);
            // The length goes first so the reader can size its buffer before reading. An empty
            // array writes length 0 and no bytes.
            if (!savedAsFile) {
                byte[] data = cell.getByteArray();
                output.writeInt(data.length);
                for (int i = 0; i < data.length; i++) {
                    output.writeByte(data[i]);
                }
            } else {
                // The URL's text form is written, and deserialize passes it back to new URL.
                output.writeUTF(cell.getFile().toString());
            }
        }

        /**
         * Fields are read strictly in the order serialize wrote them: name, flag, then either the
         * URL text or the length and bytes.
         */
        @Override
        public HypothesisCell deserialize(final DataCellDataInput input) throws IOException {

            String name = input.readUTF();
            boolean savedAsFile = input.readBoolean();
            if (savedAsFile) {
                String filepath = input.readUTF();
                return new HypothesisCell(new URL(filepath), true);
            } else {
                int length = input.readInt();
                final byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readByte();
                }
                return new HypothesisCell(name, data);
            }
        }
    }

    /** Overall type for {@link HypothesisCell}. */
    public static final DataType TYPE = DataType.getType(HypothesisCell.class);

    /** The name of the cell, which is used as the name of the hypothesis file, if saved to a file. */
    private String m_name;

    /** The byte array holding the compressed hypothesis data, if saved to a byte array. */
    private byte[] m_byteArray;

    /** The URL for the hypothesis file. */
    private URL m_file = null;

    /** Flag if the hypothesis data is saved as a file. */
    private boolean m_savedAsFile = false;

    /**
     * Created a HypothesisCell and save data as a byte array.
     * 
     * @param name Name of the cell.
     * @param hypData Hypothesis cell data as a byte array.
     */
    private HypothesisCell(final String name, final byte[] hypData) {
        super();

        // A null array is rejected, so a byte-array cell always has non-null data.
        if (hypData == null) {
            throw new NullPointerException("Byte array value can't be null.");
        }
        m_byteArray = hypData;
        m_name = name;
    }

    /**
     * Created a HypothesisCell and save data as a byte array.
     * 
     * @param hypData Hypothesis cell data as a String.
     */
    public HypothesisCell(final String hypData) {
        super();

        if (hypData == null) {
            throw new NullPointerException("Hypothesis data can't be null.");
        }
        // Text data is stored zipped. The name is the HypoID property of the text, or "" if it has
        // none.
        m_byteArray = MAEFileUtils.convertStringToZippedByteArray(hypData);
        m_name = getHypoId(hypData);
    }

    /**
     * Create a HypothesisCell and save data as a byte array. Hypothesis data will be read from the given file URL.
     * 
     * @param hypoFile Hypothesis file URL.
     * @throws IOException If specified hypothesis file URL does not exist.
     */
    public HypothesisCell(final URL hypoFile) throws IOException {
        super();

        init(hypoFile, false);
    }

    /**
     * Create a HypothesisCell. If saveAsFile is false, save the hypothesis data as a byte array. Hypothesis data will
     * be read from the given file URL. If saveAsFile is true, save the URL as a file path.
     * 
     * @param hypoFile Hypothesis file URL.
     * @throws IOException If specified hypothesis file URL does not exist.
     */
    public HypothesisCell(final URL hypoFile, final boolean saveAsFile) throws IOException {
        super();

        init(hypoFile, saveAsFile);
    }

    /**
     * Read hypothesis data from the URL if saveAsFile is false.
     * 
     * @param hypoFile Hypothesis file URL.
     * @param saveAsFile If true, save data as a file.
     * @throws IOException If specified hypothesis file URL does not exist.
     */
    private void init(final URL hypoFile, final boolean saveAsFile) throws IOException {

        // A null URL and a missing URL both fail here, before any field is assigned.
        if (hypoFile == null) {
            throw new NullPointerException("URL value can't be null.");
        }
        if (!MAEFileUtils.isURLExist(hypoFile)) {
            throw new IOException("The Hypothesis file URL:'" + hypoFile.toString() + "' does not exist");
        }
        if (!saveAsFile) {

            // ".mae" files are read as text and zipped here. Any other file is stored exactly as
            // read, which assumes it is already zipped. It is unzipped once only to extract the
            // HypoID for the name.
            if (hypoFile.toString().endsWith(".mae")) {
                String hypoData = MAEFileUtils.readFileIntoString(hypoFile.toString());
                m_byteArray = MAEFileUtils.convertStringToZippedByteArray(hypoData);
                m_name = getHypoId(hypoData);
            } else {
                m_byteArray = MAEFileUtils.readBinaryFileIntoArray(hypoFile);
                m_name = getHypoId(MAEFileUtils.convertZippedByteArrayToString(m_byteArray));
            }

        } else {
            // In file mode only the URL is kept, and m_byteArray and m_name stay null.
            m_file = hypoFile;
            m_savedAsFile = true;
        }
    }

    /**
     * Returns the HypoID in hypothesis data. If no HypoID, returns an empty string.
     * 
     * @param hypoData Hypothesis data.
     */
    private String getHypoId(final String hypoData) {

        // A missing property becomes "", so a name taken from data is never null.
        String hypoId = MAEFileUtils.getPropertyFromMAEString("s_phasehypo_HypoID", hypoData);
        if (hypoId == null) {
            hypoId = "";
        }
        return hypoId;
    }

    @Override
    protected boolean equalsDataCell(final DataCell otherCell) {
        // Equality goes through HypothesisValue.equalContent so it uses the same rules as
        // hashCode.
        return HypothesisValue.equalContent(this, (HypothesisValue)otherCell);
    }

    @Override
    protected boolean equalContent(final DataValue otherValue) {
        return HypothesisValue.equalContent(this, (HypothesisValue)otherValue);
    }

    /**
     * Uses the same branch as equalContent, so values that are equal also have equal hashes.
     */
    @Override
    public int hashCode() {
        return HypothesisValue.hashCode(this);
    }

    @Override
    public String toString() {
        String ret = "";
        if (m_savedAsFile) {
            ret = m_file.toString();
        } else {
            ret = m_byteArray.toString();
        }
        return ret;
    }

    @Override
    public String getName() {
        return m_name;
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

    /**
     * Only byte-array cells are written, to "<name>.phypo" under destLoc. A file-backed cell, or a
     * name that resolves outside destLoc, gives an empty result. Exceptions are printed, not
     * thrown.
     */
    @Override
    public Optional<File> write(final File destLoc) {

        File hypoFile = null;
        if (!m_savedAsFile) {
            String filename = getName() + ".phypo";
            try {
                File candidate = new File(destLoc, filename);
                // The name comes from the data's HypoID, so it may contain separators or "..". For
                // example, "../x" gives "../x.phypo", which resolves outside destLoc and is
                // rejected.
                if (!isInsideFolder(destLoc, candidate)) {
                    throw new IOException("Invalid hypothesis file name: " + filename);
                }
                try (FileOutputStream fos = new FileOutputStream(candidate)) {
                    // The zipped Maestro header is written before the stored bytes.
                    fos.write(MAEFileUtils.convertStringToZippedByteArray(MAEFileUtils.maestroHeader));
                    fos.write(m_byteArray);
                }
                hypoFile = candidate;
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }

        return Optional.ofNullable(hypoFile);
    }

    /**
     * Checks whether the given file resolves to a location inside the given folder.
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        // A null destLoc makes new File(null, name) resolve against the working directory, so "."
        // is compared here to match.
        File base = (folder != null) ? folder : new File(".");
        // Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name elements,
        // so "/a/bc" is not counted as inside "/a/b".
        return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }
}
