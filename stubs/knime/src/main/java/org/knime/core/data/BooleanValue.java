// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

/** A value that has a boolean. */
public interface BooleanValue extends DataValue {
    /** @return the boolean */
    boolean getBooleanValue();
}
