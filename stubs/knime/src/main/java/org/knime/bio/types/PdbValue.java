// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.bio.types;

import org.knime.core.data.DataValue;

/** A value holding PDB entry text. */
public interface PdbValue extends DataValue {
    /** @return the PDB entry text */
    String getPdbValue();
}
