// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image.png;

import org.knime.core.data.DataType;

/** The PNG image cell type. */
public final class PNGImageCellFactory {

    /** The type of PNG image cells. */
    public static final DataType TYPE = DataType.getType(PNGImageCell.class);

    private PNGImageCellFactory() {
    }
}
