// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.container;

import org.knime.core.data.DataCell;

/** Base class of cells holding large content; here held in memory as any other cell. */
public abstract class BlobDataCell extends DataCell {
    private static final long serialVersionUID = 1L;
}
