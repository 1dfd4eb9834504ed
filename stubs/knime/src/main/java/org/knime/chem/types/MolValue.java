// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.chem.types;

import org.knime.core.data.DataValue;

/** A value holding MDL molfile text. */
public interface MolValue extends DataValue {
    /** @return the MDL molfile text */
    String getMolValue();
}
