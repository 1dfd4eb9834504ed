// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** A value holding Tripos Mol2 text. */
public interface Mol2Value extends DataValue {
    /** @return the Tripos Mol2 text */
    String getMol2Value();
}
