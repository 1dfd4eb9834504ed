// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;

/** Makes cells holding SD (structure-data) molecule text. */
public final class SdfCellFactory {

    private SdfCellFactory() {
    }

    /** @return a cell holding the string */
    public static DataCell create(final String value) {
        return new SdfCell(value);
    }

    /** @return an adapter cell holding the string */
    public static DataCell createAdapterCell(final String value) {
        return new SdfAdapterCell(value);
    }
}
