// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.bio.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** A cell holding PDB entry text. */
public final class PdbCell extends DataCell implements PdbValue, StringValue {

    private static final long serialVersionUID = 1L;

    /** The type of these cells. */
    public static final DataType TYPE = DataType.getType(PdbCell.class);

    private final String m_value;

    PdbCell(final String value) {
        if (value == null) {
            throw new NullPointerException("Pdb value must not be null.");
        }
        m_value = value;
    }

    @Override
    public String getPdbValue() {
        return m_value;
    }

    @Override
    public String getStringValue() {
        return m_value;
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((PdbCell)dc).m_value.equals(m_value);
    }

    @Override
    public int hashCode() {
        return m_value.hashCode();
    }

    @Override
    public String toString() {
        return m_value;
    }
}
