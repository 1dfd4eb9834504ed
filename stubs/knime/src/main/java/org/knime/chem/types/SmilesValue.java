// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** A value holding SMILES string. */
public interface SmilesValue extends DataValue {
    /** @return the SMILES string */
    String getSmilesValue();
}
