// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.io.DataOutput;

/** Where a {@link DataCellSerializer} writes a cell. */
public interface DataCellDataOutput extends DataOutput {
}
