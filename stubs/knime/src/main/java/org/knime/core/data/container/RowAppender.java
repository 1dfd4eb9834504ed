// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.container;

import org.knime.core.data.DataRow;

/** Something rows can be added to. */
public interface RowAppender {
    /** Adds the row. */
    void addRowToTable(DataRow row);
}
