package com.draralin.knime.type.desmondcms;

import com.draralin.knime.util.MAEFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * Cell class to store a DesmondCMSValue.
 * 
 */
public class DesmondCMSCell extends BlobDataCell implements DesmondCMSValue, StringValue {

    /**
     * Full file text of the cell. It stays empty when only the URL is kept, and equality, hashing,
     * comparison and the string value all read it.
     */
    private String m_cmsString = "";

    private URL m_file = null;

    /**
     * When true, the serializer writes the URL; when false, it writes the text.
     */
    private boolean m_savedAsFile = false;

    private String m_title = "";

    /**
     * -1 means not yet computed. computeMaestroValueInfo sets this and the two counts below.
     */
    private int m_number_of_atoms = -1;

    private int m_number_of_bonds = -1;

    private int m_number_of_cts = -1;

    /**
     * Once true, computeMaestroValueInfo does not parse again and keeps the stored title and
     * counts.
     */
    private boolean ct_info_set = false;

    /**
     * {@inheritDoc}
     * 
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int getNumberOfAtoms() {
        return m_number_of_atoms;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int getNumberOfBonds() {
        return m_number_of_bonds;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int getNumberOfCts() {
        return m_number_of_cts;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public boolean isCTInfoSet() {
        return ct_info_set;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public URL getFile() {
        return m_file;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public boolean isSavedAsFile() {
        return m_savedAsFile;
    }

    /**
     * {@inheritDoc}
     * 
     * @param title the title string of the first CT
     */
    public void setTitle(String title) {
        m_title = title;
    }

    /**
     * {@inheritDoc}
     * 
     * @param numOfAtoms
     */
    public void setNumberOfAtoms(int numOfAtoms) {
        m_number_of_atoms = numOfAtoms;
    }

    /**
     * {@inheritDoc}
     * 
     * @param numOfBonds
     */
    public void setNumberOfBonds(int numOfBonds) {
        m_number_of_bonds = numOfBonds;
    }

    /**
     * {@inheritDoc}
     * 
     * @param numberOfCts
     */
    public void setNumberOfCts(int numberOfCts) {
        m_number_of_cts = numberOfCts;
    }

    /**
     * {@inheritDoc}
     * 
     * @param ctInfoSet
     */
    public void setCTInfoSet(boolean ctInfoSet) {
        ct_info_set = ctInfoSet;
    }

    /**
     * {@inheritDoc}
     * 
     * @param file the name of the Maestro File
     */
    public void setFile(URL file) {
        m_file = file;
    }

    /**
     * Factory for (de-)serializing a DesmondCMSCell.
     */
    public static class DesmondCMSSerializer implements DataCellSerializer<DesmondCMSCell> {

        /**
         * {@inheritDoc}
         * 
         */
        public void serialize(final DesmondCMSCell cell, final DataCellDataOutput output) throws IOException {
            // The flag goes first so deserialize knows whether the UTF string that follows is a
            // URL or the content.
            boolean savedAsFile = cell.isSavedAsFile();
            output.writeBoolean(savedAsFile);
            if (savedAsFile) {
                output.writeUTF(cell.getFile().toString());
            } else {
                // writeUTF limits the encoded string to 65535 bytes, so longer content throws
                // UTFDataFormatException.
                output.writeUTF(cell.getStringValue());
            }
        }

        /**
         * {@inheritDoc}
         * 
         */
        public DesmondCMSCell deserialize(final DataCellDataInput input) throws IOException {
            // Reads in the order serialize wrote: the flag, then one UTF string.
            boolean savedAsFile = input.readBoolean();
            String sCell = input.readUTF();
            if (savedAsFile) {
                // This constructor checks again that the file exists and keeps only the URL. The
                // restored cell therefore reports isSavedAsFile true.
                return new DesmondCMSCell(new URL(sCell), true);
            } else {
                return new DesmondCMSCell(sCell);
            }
        }
    }

    /**
     * The type to represent a DesmondCMSCell.
     */
    public static final DataType TYPE = DataType.getType(DesmondCMSCell.class);

    private static final long serialVersionUID = 1239134891L;

    /**
     * Creates a new DesmondCMSCell object from the supplied CMS content.
     * 
     * @param cmsData the Maestro value as string
     */
    public DesmondCMSCell(final String cmsData) {
        if (cmsData == null) {
            // Rejected before any parsing, so m_cmsString is never null.
            throw new NullPointerException("CMS data can't be null.");
        }
        this.m_cmsString = cmsData;
        // Title and counts are parsed right away from this string.
        computeMaestroValueInfo(m_cmsString);

    }

    /**
     * Creates a new DesmondCMSCell object by reading the CMS file into memory.
     * 
     * @param cmsFile The URL of the Maestro File
     * @throws IOException If the file URL does not exist or cannot be read.
     */
    public DesmondCMSCell(final URL cmsFile) throws IOException {
        // Same as passing saveAsFile false: the whole file is read into memory.
        init(cmsFile, false);
    }

    /**
     * Creates a new DesmondCMSCell object by reading the CMS file in memory if saveAsFile is false or just remembering the file URL otherwise.
     * 
     * @param cmsFile the URL of the CMS object
     * @param saveAsFile indicates whether or not the cms file will be kept as file to save the memory.
     * 
     * @throws IOException If the file URL does not exist or cannot be read.
     */
    public DesmondCMSCell(final URL cmsFile, final boolean saveAsFile) throws IOException {
        init(cmsFile, saveAsFile);
    }

    /**
     * Initializes the DesmondCMSCell
     * 
     * @param cmsFile the URL of the CMS Maestro File
     * @param saveAsFile indicates whether or not the cms file will be kept as file to save the memory
     * @throws IOException If the file URL does not exist or cannot be read.
     */
    private void init(final URL cmsFile, final boolean saveAsFile) throws IOException {
        if (cmsFile == null) {
            throw new NullPointerException("URL value can't be null.");
        } else {
            // Checked before reading or storing anything, so a missing file fails construction
            // with IOException and no cell is built.
            if (!MAEFileUtils.isURLExist(cmsFile)) {
                throw new IOException("The CMS file URL:'" + cmsFile.toString() + "' does not exist");
            }
        }

        m_savedAsFile = saveAsFile;
        if (!saveAsFile) {
            // Only in-memory mode keeps the file content. m_file stays null in this mode.
            m_cmsString = MAEFileUtils.readFileIntoString(cmsFile.toString());
        } else {
            // File mode keeps only the URL, and m_cmsString stays empty.
            m_file = cmsFile;
        }
        // In file mode m_cmsString is still empty here, so the file is read only to parse the
        // title and counts.
        computeMaestroValueInfo(saveAsFile ? MAEFileUtils.readFileIntoString(cmsFile.toString()) : m_cmsString);
    }

    /**
     * Compares two DesmondCMSCells by comparing their internal Strings and URLs.
     * 
     * @param dc the cell to compare to
     * @return <code>true</code> if both DesmondCMSCells' String values and URLs are equal
     */
    protected boolean equalsDataCell(final DataCell dc) {
        // Compares the content text and the URL; the saved-as-file flag takes no part.
        DesmondCMSCell other = (DesmondCMSCell)dc;
        return m_cmsString.equals(other.m_cmsString) && String.valueOf(m_file).equals(String.valueOf(other.m_file));
    }

    /**
     * Returns the hash code of the internal value (a String).
     * 
     * @see DataCell#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equalsDataCell, so equal cells hash alike.
        return m_cmsString.hashCode() + (m_file == null ? 0 : m_file.toString().hashCode());
    }

    /**
     * Returns the Maestro value as a String.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getStringValue();
    }

    /**
     * Gets the Maestro value as a String (the original text file content).
     * 
     * @return The whole Maestro file content as a String.
     */
    public String getCMSValue() {
        if (m_savedAsFile) {
            try {
                return MAEFileUtils.readFileIntoString(m_file.toString());
            } catch (Exception e) {
                throw new IllegalStateException("The CMS file URL:'" + m_file + "' cannot be read", e);
            }
        }
        return getStringValue();
    }

    /**
     * Gets value as a string representation. {@inheritDoc}
     */
    public String getStringValue() {
        return m_cmsString;
    }

    /**
     * Parses the Maestro content and stores the number of CTs, the title and the number of atoms and bonds.
     * 
     * @param mcstr the Maestro File content as a String.
     */
    private void computeMaestroValueInfo(final String mcstr) {
        // Parsing happens at most once unless the flag is reset through setCTInfoSet.
        if (!isCTInfoSet()) {
            // set the number of CTs
            int numCTs = 0;
            numCTs = MAEFileUtils.computeMaestroNumCTsInString(mcstr);
            setNumberOfCts(numCTs);

            Object titleValue = MAEFileUtils.getPropertyFromMAEString("s_m_title", mcstr);
            // Any result that is not a String, including no property, sets the title to null. The
            // renderer then prints it as null.
            if (titleValue instanceof String) {
                setTitle((String)titleValue);
            } else {
                setTitle(null);
            }

            // Atom and bond counts come from the blocks named m_atom[ and m_bond[ in the content.
            setNumberOfAtoms(MAEFileUtils.getMAENumberOf("m_atom[", mcstr));
            setNumberOfBonds(MAEFileUtils.getMAENumberOf("m_bond[", mcstr));

            // Set last, so an exception in the parsing above leaves the flag false.
            setCTInfoSet(true);
        }

    }

    /**
     * Write cms to the file specified by file parameter
     * 
     * @param destFile where to write the cms to
     */
    public void write(File destFile) {
        // In file mode the content is read from the referenced file and written to destFile.
        try {
            MAEFileUtils.writeStringToFile(destFile, getCMSValue());
        } catch (Exception e) {
            // The error is rethrown unchecked, so the caller can tell that the write failed.
            throw new IllegalStateException("The CMS content cannot be written to " + destFile, e);
        }
    }

}
