// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** An adapter cell holding SMILES string (the form readers and converters produce). */
public final class SmilesAdapterCell extends DataCell implements SmilesValue, StringValue {

    private static final long serialVersionUID = 1L;

    /** The type of these cells. */
    public static final DataType RAW_TYPE = DataType.getType(SmilesAdapterCell.class);

    private final String m_value;

    SmilesAdapterCell(final String value) {
        if (value == null) {
            throw new NullPointerException("Smiles value must not be null.");
        }
        m_value = value;
    }

    @Override
    public String getSmilesValue() {
        return m_value;
    }

    @Override
    public String getStringValue() {
        return m_value;
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((SmilesAdapterCell)dc).m_value.equals(m_value);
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
