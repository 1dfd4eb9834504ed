// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** An adapter cell holding SD (structure-data) molecule text (the form readers and converters produce). */
public final class SdfAdapterCell extends DataCell implements SdfValue, StringValue {

    private static final long serialVersionUID = 1L;

    /** The type of these cells. */
    public static final DataType RAW_TYPE = DataType.getType(SdfAdapterCell.class);

    private final String m_value;

    SdfAdapterCell(final String value) {
        if (value == null) {
            throw new NullPointerException("Sdf value must not be null.");
        }
        m_value = value;
    }

    @Override
    public String getSdfValue() {
        return m_value;
    }

    @Override
    public String getStringValue() {
        return m_value;
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((SdfAdapterCell)dc).m_value.equals(m_value);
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
