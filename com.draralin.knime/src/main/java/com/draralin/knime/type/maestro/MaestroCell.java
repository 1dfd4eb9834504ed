/*
 * Wraps MAE-format text in a blob cell and keeps summary facts about it: the number of CTs, and
 * the title, atom count, bond count and XP info of the first CT. The constructor stores the text
 * and then passes the cell to MAEFileUtils.computeMaestroValueInfo. The summary fields are
 * reachable through the setters, which is how they can be filled. Equality and hashing use only
 * the MAE text, so the summary fields never affect them. The serializer writes only the text, and
 * reading runs the constructor again, so the summary is computed anew rather than stored.
 */
package com.draralin.knime.type.maestro;

import com.draralin.knime.util.MAEFileUtils;

import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;

/**
 * {@link StringValue}-implementation holding a String describing molecule(s) in MAE format.
 */
public class MaestroCell extends BlobDataCell implements MaestroValue, StringValue {

    public static class MaestroSerializer implements DataCellSerializer<MaestroCell> {

        @Override
        public void serialize(final MaestroCell cell, final DataCellDataOutput output) throws IOException {
            // writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException
            // above that, so very large MAE texts cannot be serialized this way.
            output.writeUTF(cell.getStringValue());
        }

        @Override
        public MaestroCell deserialize(final DataCellDataInput input) throws IOException {
            final String sCell = input.readUTF();
            // Going through the constructor repeats the null check and the summary computation for
            // the restored text.
            return new MaestroCell(sCell);
        }
    }

    /**
     * -1 and the empty string are the starting values, kept until something calls the setters.
     */
    private int m_number_of_cts = -1;
    private String m_title = "";
    private int m_number_of_atoms = -1;
    private int m_number_of_bonds = -1;
    /**
     * Flag exposed through isCTInfoSet and setCTInfoSet to record whether the first-CT fields
     * below have been filled.
     */
    private boolean ct_info_set = false;
    private String m_xpInfo = "";

    @Override
    public int getNumberOfCts() {
        return m_number_of_cts;
    }

    @Override
    public String getTitle() {
        return m_title;
    }

    @Override
    public int getNumberOfAtoms() {
        return m_number_of_atoms;
    }

    @Override
    public int getNumberOfBonds() {
        return m_number_of_bonds;
    }

    @Override
    public boolean isCTInfoSet() {
        return ct_info_set;
    }

    @Override
    public String getXPInfo() {
        return m_xpInfo;
    }

    @Override
    public void setNumberOfCts(int numberOfCts) {
        m_number_of_cts = numberOfCts;
    }

    @Override
    public void setTitle(String title) {
        m_title = title;
    }

    @Override
    public void setNumberOfAtoms(int numOfAtoms) {
        m_number_of_atoms = numOfAtoms;
    }

    @Override
    public void setNumberOfBonds(int numOfBonds) {
        m_number_of_bonds = numOfBonds;
    }

    @Override
    public void setCTInfoSet(boolean ctInfoSet) {
        ct_info_set = ctInfoSet;
    }

    @Override
    public void setXPInfo(String xpInfo) {
        m_xpInfo = xpInfo;
    }

    /** Overall type for this {@link DataCell}. */
    public static final DataType TYPE = DataType.getType(MaestroCell.class);

    /** Unique ID for serialization of this implementation. */
    private static final long serialVersionUID = 1239134891L;

    /** The String content of this {@link MaestroCell}. */
    private final String m_maeString;

    /**
     * Constructor setting the String contained in this {@link MaestroCell}.
     * 
     * @param str String describing one or more molecules in MAE format. Cannot be null.
     */
    public MaestroCell(final String str) {
        super();
        if (str == null) {
            throw new NullPointerException("String value can't be null.");
        }
        m_maeString = str;
        // This runs after m_maeString is assigned, so anything it reads from the cell sees the
        // content.
        MAEFileUtils.computeMaestroValueInfo(this);

    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        // Only the MAE text is compared, and two cells with equal text are equal whatever their
        // summary fields hold.
        return m_maeString.equals(((MaestroCell)dc).m_maeString);
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equalsDataCell compares, so equal cells get equal hash codes.
        return m_maeString.hashCode();
    }

    @Override
    public String toString() {
        // Returns the full MAE text, identical to getMaestroValue and getStringValue.
        return getStringValue();
    }

    @Override
    public String getMaestroValue() {
        return m_maeString;
    }

    @Override
    public String getStringValue() {
        return m_maeString;
    }
}
