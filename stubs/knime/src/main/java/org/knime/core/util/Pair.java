// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.util;

import java.util.Objects;

/** Two values. */
public final class Pair<T, M> {

    private final T m_first;

    private final M m_second;

    public Pair(final T first, final M second) {
        m_first = first;
        m_second = second;
    }

    /** @return a new pair */
    public static <T, M> Pair<T, M> create(final T first, final M second) {
        return new Pair<>(first, second);
    }

    public T getFirst() {
        return m_first;
    }

    public M getSecond() {
        return m_second;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Pair && Objects.equals(((Pair<?, ?>)o).m_first, m_first)
            && Objects.equals(((Pair<?, ?>)o).m_second, m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        return "<" + m_first + ", " + m_second + ">";
    }
}
