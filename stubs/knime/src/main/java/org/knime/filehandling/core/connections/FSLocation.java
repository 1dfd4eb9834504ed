// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.filehandling.core.connections;

import java.util.Objects;

/** Where a file lies: its path (on the local file system in the stand-in). */
public final class FSLocation {

    private final String m_path;

    public FSLocation(final String path) {
        m_path = Objects.requireNonNull(path, "Path must not be null.");
    }

    /** @return the path */
    public String getPath() {
        return m_path;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof FSLocation && ((FSLocation)o).m_path.equals(m_path);
    }

    @Override
    public int hashCode() {
        return m_path.hashCode();
    }

    @Override
    public String toString() {
        return m_path;
    }
}
