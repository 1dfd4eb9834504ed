// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.filehandling.core.data.location.cell;

import org.knime.core.data.DataType;

/** The file location cell type. */
public final class SimpleFSLocationCellFactory {

    /** The type of file location cells. */
    public static final DataType TYPE = DataType.getType(SimpleFSLocationCell.class);

    private SimpleFSLocationCellFactory() {
    }
}
