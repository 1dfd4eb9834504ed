// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/** A cell holding Tripos Mol2 text. */
public final class Mol2Cell extends DataCell implements Mol2Value, StringValue {

    private static final long serialVersionUID = 1L;

    /** The type of these cells. */
    public static final DataType TYPE = DataType.getType(Mol2Cell.class);

    private final String m_value;

    Mol2Cell(final String value) {
        if (value == null) {
            throw new NullPointerException("Mol2 value must not be null.");
        }
        m_value = value;
    }

    @Override
    public String getMol2Value() {
        return m_value;
    }

    @Override
    public String getStringValue() {
        return m_value;
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((Mol2Cell)dc).m_value.equals(m_value);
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
