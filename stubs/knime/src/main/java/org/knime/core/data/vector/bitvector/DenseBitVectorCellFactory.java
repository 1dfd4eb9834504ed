// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataCell;

/** Makes a {@link DenseBitVectorCell} from a vector. */
public class DenseBitVectorCellFactory {

    private final DenseBitVector m_bits;

    /** Takes the vector (not copied). */
    public DenseBitVectorCellFactory(final DenseBitVector bits) {
        m_bits = bits;
    }

    /** @return a cell holding the vector */
    public DataCell createDataCell() {
        return new DenseBitVectorCell(m_bits);
    }
}
