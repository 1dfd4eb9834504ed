// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.bio.types;

import org.knime.core.data.DataCell;

/** Makes cells holding PDB entry text. */
public final class PdbCellFactory {

    private PdbCellFactory() {
    }

    /** @return a cell holding the string */
    public static DataCell create(final String value) {
        return new PdbCell(value);
    }
}
