// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.util;

/** An int that can be changed in place. */
public final class MutableInteger {

    private int m_value;

    public MutableInteger(final int value) {
        m_value = value;
    }

    /** Adds one. */
    public void inc() {
        m_value++;
    }

    public int intValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return Integer.toString(m_value);
    }
}
