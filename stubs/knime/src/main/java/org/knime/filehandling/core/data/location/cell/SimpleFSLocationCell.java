// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.filehandling.core.data.location.cell;

import org.knime.core.data.DataCell;
import org.knime.filehandling.core.connections.FSLocation;
import org.knime.filehandling.core.data.location.FSLocationValue;

/** A cell holding a file location. */
public final class SimpleFSLocationCell extends DataCell implements FSLocationValue {

    private static final long serialVersionUID = 1L;

    private final FSLocation m_location;

    public SimpleFSLocationCell(final FSLocation location) {
        if (location == null) {
            throw new NullPointerException("Location must not be null.");
        }
        m_location = location;
    }

    @Override
    public FSLocation getFSLocation() {
        return m_location;
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((SimpleFSLocationCell)dc).m_location.equals(m_location);
    }

    @Override
    public int hashCode() {
        return m_location.hashCode();
    }

    @Override
    public String toString() {
        return m_location.toString();
    }
}
