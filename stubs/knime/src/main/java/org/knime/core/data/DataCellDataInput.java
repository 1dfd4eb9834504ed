// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import java.io.DataInput;

/** Where a {@link DataCellSerializer} reads a cell from. */
public interface DataCellDataInput extends DataInput {
}
