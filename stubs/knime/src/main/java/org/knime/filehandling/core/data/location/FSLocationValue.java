// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.filehandling.core.data.location;

import org.knime.core.data.DataValue;
import org.knime.filehandling.core.connections.FSLocation;

/** A value holding a file location. */
public interface FSLocationValue extends DataValue {
    /** @return the location */
    FSLocation getFSLocation();
}
