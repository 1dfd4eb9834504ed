// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;

/** Makes cells holding Tripos Mol2 text. */
public final class Mol2CellFactory {

    private Mol2CellFactory() {
    }

    /** @return a cell holding the string */
    public static DataCell create(final String value) {
        return new Mol2Cell(value);
    }

    /** @return an adapter cell holding the string */
    public static DataCell createAdapterCell(final String value) {
        return new Mol2AdapterCell(value);
    }
}
