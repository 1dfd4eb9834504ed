// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.io.IOException;

/** Writes and reads cells of one class. */
public interface DataCellSerializer<T extends DataCell> {
    /** Writes the cell. */
    void serialize(T cell, DataCellDataOutput output) throws IOException;

    /** @return the cell read */
    T deserialize(DataCellDataInput input) throws IOException;
}
