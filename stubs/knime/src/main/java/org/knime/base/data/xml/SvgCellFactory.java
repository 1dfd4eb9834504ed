// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.data.xml;

import org.knime.core.data.DataType;

/** The SVG cell type. */
public final class SvgCellFactory {

    /** The type of SVG cells. */
    public static final DataType TYPE = DataType.getType(SvgCell.class);

    private SvgCellFactory() {
    }
}
