// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.vector.bitvector;

import org.knime.core.data.DataValue;

/** A value holding a vector of bits. */
public interface BitVectorValue extends DataValue {
    /** @return the number of bits */
    long length();

    /** @return whether the bit at the index is set */
    boolean get(long index);

    /** @return the index of the first set bit at or after the index, or -1 */
    long nextSetBit(long startIdx);
}
