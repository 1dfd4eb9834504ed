// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** A cell holding a {@link DenseBitVector}; made by {@link DenseBitVectorCellFactory}. */
public final class DenseBitVectorCell extends DataCell implements BitVectorValue {

    private static final long serialVersionUID = 1L;

    /** The type of these cells. */
    public static final DataType TYPE = DataType.getType(DenseBitVectorCell.class);

    private final DenseBitVector m_bits;

    DenseBitVectorCell(final DenseBitVector bits) {
        m_bits = bits;
    }

    /** @return a copy of the cell's bits */
    public DenseBitVector getBitVectorCopy() {
        return new DenseBitVector(m_bits);
    }

    @Override
    public long length() {
        return m_bits.length();
    }

    @Override
    public boolean get(final long index) {
        return m_bits.get(index);
    }

    @Override
    public long nextSetBit(final long startIdx) {
        return m_bits.nextSetBit(startIdx);
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((DenseBitVectorCell)dc).m_bits.equals(m_bits);
    }

    @Override
    public int hashCode() {
        return m_bits.hashCode();
    }

    @Override
    public String toString() {
        return m_bits.toHexString();
    }
}
