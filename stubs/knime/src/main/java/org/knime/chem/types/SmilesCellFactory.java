// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataCell;

/** Makes cells holding SMILES string. */
public final class SmilesCellFactory {

    private SmilesCellFactory() {
    }

    /** @return an adapter cell holding the string */
    public static DataCell createAdapterCell(final String value) {
        return new SmilesAdapterCell(value);
    }
}
