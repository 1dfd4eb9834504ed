// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.vector.bitvector;

import java.util.BitSet;

/** A fixed-length vector of bits. */
public class DenseBitVector {

    private final long m_length;

    private final BitSet m_bits;

    /** A vector of the given length, all bits clear. */
    public DenseBitVector(final long length) {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid bit vector length: " + length);
        }
        m_length = length;
        m_bits = new BitSet((int)length);
    }

    /** A copy of the given vector. */
    public DenseBitVector(final DenseBitVector clone) {
        m_length = clone.m_length;
        m_bits = (BitSet)clone.m_bits.clone();
    }

    /**
     * A vector from a hex string read as a number: the length is four bits per character and the last character
     * holds bits 0 to 3 (its lowest bit is bit 0).
     */
    public DenseBitVector(final String hexString) {
        this(4L * hexString.length());
        int n = hexString.length();
        for (int c = 0; c < n; c++) {
            int nibble = Character.digit(hexString.charAt(n - 1 - c), 16);
            if (nibble < 0) {
                throw new IllegalArgumentException("Invalid hex character '" + hexString.charAt(n - 1 - c)
                    + "' in " + hexString);
            }
            for (int k = 0; k < 4; k++) {
                if ((nibble & (1 << k)) != 0) {
                    m_bits.set(4 * c + k);
                }
            }
        }
    }

    private int check(final long idx) {
        if (idx < 0 || idx >= m_length) {
            throw new ArrayIndexOutOfBoundsException("Bit index " + idx + " out of range [0, " + m_length + ")");
        }
        return (int)idx;
    }

    /** @return the number of bits */
    public long length() {
        return m_length;
    }

    /** Sets the bit at the index. */
    public void set(final long idx) {
        m_bits.set(check(idx));
    }

    /** @return the bit at the index */
    public boolean get(final long idx) {
        return m_bits.get(check(idx));
    }

    /** @return the index of the first set bit at or after the index, or -1 */
    public long nextSetBit(final long startIdx) {
        if (startIdx >= m_length) {
            return -1;
        }
        return m_bits.nextSetBit((int)Math.max(0, startIdx));
    }

    /** @return the bits as hex, four per character, the highest bits first */
    public String toHexString() {
        int n = (int)((m_length + 3) / 4);
        StringBuilder b = new StringBuilder(n);
        for (int c = n - 1; c >= 0; c--) {
            int nibble = 0;
            for (int k = 0; k < 4; k++) {
                if (m_bits.get(4 * c + k)) {
                    nibble |= 1 << k;
                }
            }
            b.append(Character.forDigit(nibble, 16));
        }
        return b.toString();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DenseBitVector && ((DenseBitVector)o).m_length == m_length
            && ((DenseBitVector)o).m_bits.equals(m_bits);
    }

    @Override
    public int hashCode() {
        return m_bits.hashCode() ^ Long.hashCode(m_length);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
